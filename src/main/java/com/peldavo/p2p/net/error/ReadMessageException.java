/*
 * Signals a failure to read a message, either wrapping an error or describing it in text.
 */
package com.peldavo.p2p.net.error;

/**
 * exception due to reading message failed
 */
public final class ReadMessageException extends P2PMessageException {
    /**
     * The cause must be non-null.
     */
    public ReadMessageException(Throwable cause) {
        super("Error while reading message: " + cause.getMessage(), cause);
    }

    public ReadMessageException(String cause) {
        super("Error while reading message: " + cause);
    }
}
