package com.peldavo.p2p.net.error;

/**
 * Checked base of the network exception hierarchy tree.
 */
public class NetworkException extends Exception {

    /**
     * Package-private constructors mean only subclasses in this package can extend it.
     */
    NetworkException(String message) {
        super(message);
    }

    NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
