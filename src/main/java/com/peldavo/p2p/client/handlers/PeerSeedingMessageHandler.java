/*
 * Hands each peer-seeding message to the client's seeding callback.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.PeerSeedingMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Lazy service. Forwards peer-seeding messages to the client.
 */
@Service
@Lazy
final class PeerSeedingMessageHandler extends AbstractP2PMessageHandler<PeerSeedingMessage> {

    @Autowired
    public PeerSeedingMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final PeerSeedingMessage message) {
        p2PClient.peerSeedingMessageReceived(message);
    }

    /**
     * Used to match incoming messages to this handler; it must agree with the generic parameter.
     */
    @Override
    public Class<PeerSeedingMessage> getMessageTypeToHandle() {
        return PeerSeedingMessage.class;
    }

}
