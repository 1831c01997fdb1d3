/*
 * Hands incoming ECDH handshake messages to the client's handshake callback.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.EcdhHandShakeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class EcdhHandShakeMessageHandler extends AbstractP2PMessageHandler<EcdhHandShakeMessage> {

    @Autowired
    public EcdhHandShakeMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final EcdhHandShakeMessage message) {
        p2PClient.ecdhHandShakeMessageReceived(message);
    }

    /**
     * Keep in step with the generic parameter.
     */
    @Override
    public Class<EcdhHandShakeMessage> getMessageTypeToHandle() {
        return EcdhHandShakeMessage.class;
    }

}
