/*
 * Hands incoming ECDSA handshake messages to the client's handshake callback.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.EcdsaHandShakeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class EcdsaHandShakeMessageHandler extends AbstractP2PMessageHandler<EcdsaHandShakeMessage> {

    @Autowired
    public EcdsaHandShakeMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final EcdsaHandShakeMessage message) {
        p2PClient.ecdsaHandShakeMessageReceived(message);
    }

    /**
     * Keep in step with the generic parameter.
     */
    @Override
    public Class<EcdsaHandShakeMessage> getMessageTypeToHandle() {
        return EcdsaHandShakeMessage.class;
    }

}
