package com.peldavo.p2p.net.error;

/**
 * due to message type is not a valid type
 */
public final class InvalidMessageTypeException extends P2PMessageException {
    /**
     * Takes any enum, so types from any message-type enum can be reported.
     */
    public InvalidMessageTypeException(Enum messageType) {
        super("Invalid message type \"" + messageType + "\"!");
    }
}
