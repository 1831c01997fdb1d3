/*
 * Passes disconnect messages to the client; a failure surfaces as a connect-peer exception rather
 * than a disconnect-specific one.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.DisconnectMessage;
import com.peldavo.p2p.peer.error.ConnectPeerException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class DisconnectMessageHandler extends AbstractP2PMessageHandler<DisconnectMessage> {

    @Autowired
    protected DisconnectMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final DisconnectMessage message) throws ConnectPeerException {
        p2PClient.disconnectReceived(message);
    }

    /**
     * Must agree with the generic parameter.
     */
    @Override
    public Class<DisconnectMessage> getMessageTypeToHandle() {
        return DisconnectMessage.class;
    }
}
