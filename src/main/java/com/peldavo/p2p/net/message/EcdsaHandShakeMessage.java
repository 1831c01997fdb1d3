/*
 * ECDSA_HANDSHAKE message whose byte[] payload is a key, returned by getKey. It is built either by
 * the container with the key set as the payload, or from a received DTO.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class EcdsaHandShakeMessage extends P2PMessage<byte[]> {

    @Autowired
    public EcdsaHandShakeMessage(Peer peer, String messageId, byte[] key) {
        super(peer, messageId, P2PMessageTypes.ECDSA_HANDSHAKE);
        setPayload(key);
    }

    EcdsaHandShakeMessage(EcdsaHandShakeMessageDto ecdsaHandShakeMessageDto) {
        super(ecdsaHandShakeMessageDto);
    }

    @Override
    public P2PMessageDto<byte[]> getDto() {
        EcdsaHandShakeMessageDto ecdsaHandShakeMessageDto = new EcdsaHandShakeMessageDto();
        setParentFields(ecdsaHandShakeMessageDto);
        return ecdsaHandShakeMessageDto;
    }

    public byte[] getKey() {
        return getPayload();
    }

    final static class EcdsaHandShakeMessageDto extends P2PMessageDto<byte[]> {}
}
