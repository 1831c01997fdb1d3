/*
 * Request message of type PEER_SEEDING that carries no payload of its own, only the shared base
 * fields.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PeerSeedingMessage extends P2PMessage<Object> {

    /**
     * Prototype scope makes each factory getBean call build a new instance, with the Peer and
     * message id passed as the constructor arguments.
     */
    @Autowired
    PeerSeedingMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.PEER_SEEDING);
    }

    PeerSeedingMessage(PeerSeedingMessageDto dto) {
        super(dto);
    }

    @Override
    public P2PMessage.P2PMessageDto<Object> getDto() {
        PeerSeedingMessageDto dto = new PeerSeedingMessageDto();
        setParentFields(dto);
        return dto;
    }

    final static class PeerSeedingMessageDto extends P2PMessageDto<Object>{

        public PeerSeedingMessageDto() {
        }

    }
}
