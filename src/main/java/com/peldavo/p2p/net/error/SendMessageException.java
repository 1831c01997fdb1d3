package com.peldavo.p2p.net.error;

/**
 * exception due to sending message failed
 */
public final class SendMessageException extends P2PMessageException {
    public SendMessageException(Throwable cause) {
        // A null cause throws NullPointerException when its message is read.
        super("Error while sending message: " + cause.getMessage(), cause);
    }
}
