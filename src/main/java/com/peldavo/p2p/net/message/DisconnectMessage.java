/*
 * Notification-only DISCONNECT message with no payload or fields of its own. The container
 * constructor only fixes the type, and the DTO constructor only forwards to the base.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * this message will be sent by peers who
 * are going to disconnect.
 * it's only a disconnect notification message.
 */
@Component
@Scope(value = "prototype")
public final class DisconnectMessage extends P2PMessage<Object> {

    @Autowired
    DisconnectMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.DISCONNECT);
    }

    DisconnectMessage(DisconnectMessageDto disconnectMessageDto) {
        super(disconnectMessageDto);
    }

    @Override
    public DisconnectMessageDto getDto() {
        DisconnectMessageDto disconnectMessageDto = new DisconnectMessageDto();
        setParentFields(disconnectMessageDto);
        return disconnectMessageDto;
    }

    @Override
    public String toString() {
        return "DisconnectMessage" +
                "{}" +
                " -|> " + super.toString();
    }

    /**
     * Empty subclass that gives this type its own DTO class.
     */
    final static class DisconnectMessageDto extends P2PMessageDto<Object> {
    }
}
