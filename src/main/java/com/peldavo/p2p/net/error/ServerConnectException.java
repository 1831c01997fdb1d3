package com.peldavo.p2p.net.error;

/**
 * when server side connection failed
 */
public final class ServerConnectException extends NetworkException {
    /**
     * Only the cause is kept; the text is fixed.
     */
    public ServerConnectException(Throwable cause) {
        super("Can't connect server.", cause);
    }
}
