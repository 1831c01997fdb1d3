/*
 * Wraps the cause of a failed client connection under one fixed message.
 */
package com.peldavo.p2p.net.error;

/**
 * when client can't connect
 */
public final class ClientConnectException extends NetworkException {
    public ClientConnectException(Throwable cause) {
        super("Can't connect client.", cause);
    }
}
