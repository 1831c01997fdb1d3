/*
 * Non-reply message that carries a ReplicationDto payload and is tagged REPLICATION. As a
 * prototype-scoped bean, each request gets a new instance. It is built from a peer and a message
 * id for sending, or from its DTO on receipt, and getDto fills a fresh DTO from the inherited
 * fields.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.net.error.MessageCreationException;
import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.ReplicationDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ReplicationMessage extends P2PMessage<ReplicationDto> {

    @Autowired
    ReplicationMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.REPLICATION);
    }

    ReplicationMessage(ReplicationMessageDto dto) {
        super(dto);
    }

    /**
     * The declared return type is the wildcard base DTO, and the signature has the checked
     * MessageCreationException, so callers must handle that exception.
     */
    @Override
    public P2PMessageDto<?> getDto() throws MessageCreationException {
        ReplicationMessageDto dto = new ReplicationMessageDto();
        setParentFields(dto);
        return dto;
    }

    /**
     * Adds no members; it only fixes the payload type to ReplicationDto.
     */
    static final class ReplicationMessageDto
            extends P2PMessageDto<ReplicationDto> {
    }

}
