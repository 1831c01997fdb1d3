/*
 * ECDSA_HANDSHAKE_REPLY message: the reply-side counterpart of the ECDSA handshake, holding a key
 * as a byte[] payload that getKey returns. The public container constructor sets the key, and the
 * DTO constructor rebuilds the message from received data.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class EcdsaHandShakeReplyMessage extends P2PReplyMessage<byte[]> {

    @Autowired
    public EcdsaHandShakeReplyMessage(Peer peer, String messageId, byte[] key) {
        super(peer, messageId, P2PMessageTypes.ECDSA_HANDSHAKE_REPLY);
        setPayload(key);
    }

    EcdsaHandShakeReplyMessage(EcdsaHandShakeReplyMessageDto ecdsaHandShakeReplyMessageDto) {
        super(ecdsaHandShakeReplyMessageDto);
    }

    public byte[] getKey() {
        return getPayload();
    }

    @Override
    public EcdsaHandShakeReplyMessageDto getDto() {
        EcdsaHandShakeReplyMessageDto ecdsaHandShakeReplyMessageDto = new EcdsaHandShakeReplyMessageDto();
        setParentFields(ecdsaHandShakeReplyMessageDto);
        return ecdsaHandShakeReplyMessageDto;
    }

    final static class EcdsaHandShakeReplyMessageDto extends P2PReplyMessageDto<byte[]> {}
}
