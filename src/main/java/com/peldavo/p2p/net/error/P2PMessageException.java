package com.peldavo.p2p.net.error;

/**
 * Parent class of the P2P message exception hierarchy tree.
 */
class P2PMessageException extends NetworkException {

    P2PMessageException(String message) {
        super(message);
    }

    P2PMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
