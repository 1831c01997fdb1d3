/*
 * ECDH_HANDSHAKE_REPLY message carrying an EcdhMessagePayloadDto as its payload, exposed by
 * getPayloadDto. Unlike the request, its container constructor is public. The package-private DTO
 * constructor rebuilds a reply from received data, and getDto turns it back.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.EcdhMessagePayloadDto;
import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class EcdhHandShakeReplyMessage extends P2PReplyMessage<EcdhMessagePayloadDto> {

    @Autowired
    public EcdhHandShakeReplyMessage(Peer peer, String messageId, EcdhMessagePayloadDto payloadDto) {
        super(peer, messageId, P2PMessageTypes.ECDH_HANDSHAKE_REPLY);
        setPayload(payloadDto);
    }

    EcdhHandShakeReplyMessage(EcdhHandShakeReplyMessageDto ecdhHandShakeReplyMessageDto) {
        super(ecdhHandShakeReplyMessageDto);
    }

    @Override
    public EcdhHandShakeReplyMessageDto getDto() {
        EcdhHandShakeReplyMessageDto ecdhHandShakeReplyMessageDto = new EcdhHandShakeReplyMessageDto();
        setParentFields(ecdhHandShakeReplyMessageDto);
        return ecdhHandShakeReplyMessageDto;
    }

    /**
     * Same value as getPayload, under a typed name.
     */
    public EcdhMessagePayloadDto getPayloadDto() {
        return getPayload();
    }

    final static class EcdhHandShakeReplyMessageDto extends P2PReplyMessageDto<EcdhMessagePayloadDto> {}
}
