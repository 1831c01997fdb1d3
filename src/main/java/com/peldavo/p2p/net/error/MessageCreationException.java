/*
 * Signals a failure to build a message; the Throwable form copies the cause's own message text and
 * so needs a non-null cause.
 */
package com.peldavo.p2p.net.error;

/**
 * exception due to creating message failed
 */
public final class MessageCreationException extends P2PMessageException {
    public MessageCreationException(Throwable cause) {
        super("Error while reading message: " + cause.getMessage(), cause);
    }

    public MessageCreationException(String cause) {
        super("Error while creating  message: " + cause);
    }
}
