/*
 * Passes received peer lists to the client.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.SendPeersMessage;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class SendPeersMessageHandler extends AbstractP2PMessageHandler<SendPeersMessage> {

    public SendPeersMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final SendPeersMessage message) {
        p2PClient.peersReceived(message);
    }

    /**
     * Must agree with the generic parameter.
     */
    @Override
    public Class<SendPeersMessage> getMessageTypeToHandle() {
        return SendPeersMessage.class;
    }
}
