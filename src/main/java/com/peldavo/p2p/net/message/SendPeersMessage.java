/*
 * Reply message tagged SEND_PEERS that carries a set of peer DTOs, with getPeers and setPeers as
 * named views of the inherited payload. It is a prototype-scoped bean built from a peer and a
 * message id, or back from its DTO. getDto fills a fresh DTO from the parent fields.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.PeerDto;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public final class SendPeersMessage extends P2PReplyMessage<Set<PeerDto>> {

    @Autowired
    SendPeersMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.SEND_PEERS);
    }

    SendPeersMessage(SendPeersMessageDto dto) {
        super(dto);
    }

    /**
     * Returns the inherited payload directly, under a peer-specific name.
     */
    public Set<PeerDto> getPeers() {
        return getPayload();
    }

    public void setPeers(Set<PeerDto> peers) {
        setPayload(peers);
    }

    @Override
    public SendPeersMessageDto getDto() {
        SendPeersMessageDto dto = new SendPeersMessageDto();
        setParentFields(dto);
        return dto;
    }

    @Override
    public String toString() {
        // Adds only the class name and leaves all field content to the parent's toString.
        return "SendPeersMessage{} -|> " + super.toString();
    }

    /**
     * No members; it binds the payload type to Set<PeerDto>.
     */
    static final class SendPeersMessageDto
            extends P2PReplyMessageDto<Set<PeerDto>> {
    }

}
