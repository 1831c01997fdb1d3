/*
 * ECDH_HANDSHAKE message whose byte[] payload holds a key, read back through getKey. The container
 * constructor stores the key as the payload, and the DTO constructor rebuilds the message from
 * received data.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class EcdhHandShakeMessage extends P2PMessage<byte[]> {

    @Autowired
    EcdhHandShakeMessage(Peer peer, String messageId, byte[] key) {
        super(peer, messageId, P2PMessageTypes.ECDH_HANDSHAKE);
        setPayload(key);
    }

    EcdhHandShakeMessage(EcdhHandShakeMessageDto ecdhHandShakeMessageDto) {
        super(ecdhHandShakeMessageDto);
    }

    public byte[] getKey() {
        return getPayload();
    }

    @Override
    public P2PMessageDto<byte[]> getDto() {
        EcdhHandShakeMessageDto ecdhHandShakeMessageDto = new EcdhHandShakeMessageDto();
        setParentFields(ecdhHandShakeMessageDto);
        return ecdhHandShakeMessageDto;
    }

    final static class EcdhHandShakeMessageDto extends P2PMessageDto<byte[]> {}
}
