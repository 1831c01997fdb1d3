/*
 * Reply message that carries a set of peer DTOs and is tagged PEER_SEEDING_REPLY. Because the bean
 * has prototype scope, Spring creates a new instance each time one is requested. An instance is
 * built either from a peer and a message id for sending, or back from its DTO on receipt. getDto
 * turns it into a fresh DTO.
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
public class PeerSeedingReplyMessage extends P2PReplyMessage<Set<PeerDto>> {

    @Autowired
    public PeerSeedingReplyMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.PEER_SEEDING_REPLY);
    }

    /**
     * Package-private, so only code in this package can rebuild a message from a received DTO.
     */
    PeerSeedingReplyMessage(PeerSeedingReplyMessageDto dto) {
        super(dto);
    }

    @Override
    public PeerSeedingReplyMessageDto getDto() {
        // A new DTO is made on each call, and setParentFields fills in the fields the parent
        // classes keep.
        PeerSeedingReplyMessageDto dto = new PeerSeedingReplyMessageDto();
        setParentFields(dto);
        return dto;
    }

    /**
     * Adds no members; it only binds the reply DTO's payload type to Set<PeerDto>.
     */
    static final class PeerSeedingReplyMessageDto
            extends P2PReplyMessageDto<Set<PeerDto>> {
    }

}
