package com.peldavo.p2p.net.error;

/**
 * exception due to sending monitor data failed
 */
public final class SendMonitorException extends NetworkException {
    /**
     * Extends NetworkException directly, so it is not caught as a P2PMessageException.
     */
    public SendMonitorException(Throwable cause) {
        super("Error while sending monitor data: " + cause.getMessage(), cause);
    }
}
