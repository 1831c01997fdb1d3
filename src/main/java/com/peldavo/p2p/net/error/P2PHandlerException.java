package com.peldavo.p2p.net.error;

/**
 * exception thrown by P2P handlers
 */
public final class P2PHandlerException extends NetworkException {
    /**
     * The caller supplies both the message and the cause.
     */
    public P2PHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
