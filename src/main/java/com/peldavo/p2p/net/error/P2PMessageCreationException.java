package com.peldavo.p2p.net.error;

/**
 * occurs when a P2P message can't be created
 */
public final class P2PMessageCreationException extends P2PMessageException {
    public P2PMessageCreationException(Throwable cause) {
        // The cause's message is quoted inside the text; a null cause throws NullPointerException.
        super("Can't create P2P message: \"" + cause.getMessage() + "\"", cause);
    }

    /**
     * The given string is used as the exception message without any prefix.
     */
    public P2PMessageCreationException(String cause) {
        super(cause);
    }
}
