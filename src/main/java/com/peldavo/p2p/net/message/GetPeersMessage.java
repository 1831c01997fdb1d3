/*
 * Payload-free GET_PEERS request. The container constructor only fixes the type, and the DTO
 * constructor only forwards received data to the base.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * this message will be sent by peers who want to get peers' public
 * information.
 */
@Component
@Scope(value = "prototype")
public final class GetPeersMessage extends P2PMessage<Object> {

    @Autowired
    GetPeersMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.GET_PEERS);
    }

    GetPeersMessage(GetPeersMessageDto getPeersMessageDto) {
        super(getPeersMessageDto);
    }

    @Override
    public GetPeersMessageDto getDto() {
        GetPeersMessageDto getPeersMessageDto = new GetPeersMessageDto();
        setParentFields(getPeersMessageDto);
        return getPeersMessageDto;
    }

    @Override
    public String toString() {
        return "GetPeersMessage" +
                "{}" +
                " -|> " + super.toString();
    }

    final static class GetPeersMessageDto extends P2PMessageDto<Object> {
    }
}
