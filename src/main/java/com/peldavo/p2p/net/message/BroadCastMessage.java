/*
 * Wraps another P2P message as the payload of a BROADCAST message and turns it into a DTO whose
 * payload is the wrapped message serialized by Jackson. Instances are built either by the
 * container, with the BROADCAST type fixed, or from a received DTO plus an already decoded
 * payload. getDto then writes the payload with the shared ObjectMapper.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.net.error.MessageCreationException;
import com.peldavo.p2p.peer.entity.Peer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * this message wraps another P2P message as its payload.
 * <p>
 * within the serialized forms of this message, <code>payload</code> is always serialized into <code>byte[]</code>.
 */
@Component
@Scope(value = "prototype")
public class BroadCastMessage<T extends P2PMessage<?>> extends P2PMessage<T> {

    /**
     * Writes the wrapped message in getDto; both constructors set it.
     */
    private ObjectMapper objectMapper;

    @Autowired
    BroadCastMessage(Peer peer, String messageId, ObjectMapper objectMapper) {
        super(peer, messageId, P2PMessageTypes.BROADCAST);
        this.objectMapper = objectMapper;
    }

    /**
     * A null dto yields a message whose every base field is null, the payload included, even when
     * a payload is given. The message type comes from the dto and is not fixed to BROADCAST.
     */
    BroadCastMessage(BroadCastMessageDto dto, T payload, ObjectMapper objectMapper) {
        super(dto == null ? null : dto.getPeerId(), dto == null ? null : dto.getPeerAddress(),
                dto == null ? null : dto.getMessageId(), dto == null ? null : dto.getMessageType(),
                dto == null ? null : dto.getTimeStamp(),
                dto == null ? null : payload, dto == null ? null : dto.getSign());
        this.objectMapper = objectMapper;
    }

    @Override
    public BroadCastMessageDto getDto() throws MessageCreationException {
        try {
            BroadCastMessageDto broadCastMessageDto = new BroadCastMessageDto();
            broadCastMessageDto.setMessageId(getMessageId());
            broadCastMessageDto.setMessageType(getMessageType());
            broadCastMessageDto.setPayload(objectMapper.writeValueAsBytes(getPayload()));
            broadCastMessageDto.setPeerAddress(getPeerAddress());
            broadCastMessageDto.setPeerId(getPeerId());
            broadCastMessageDto.setSign(getSign());
            broadCastMessageDto.setTimeStamp(getTimeStamp());
            return broadCastMessageDto;
        } catch (JsonProcessingException e) {
            throw new MessageCreationException(e);
        }
    }

    @Override
    public String toString() {
        return "Broadcast Message" +
                "{}" +
                super.toString();
    }

    public static final class BroadCastMessageDto extends P2PMessageDto<byte[]> {}
}
