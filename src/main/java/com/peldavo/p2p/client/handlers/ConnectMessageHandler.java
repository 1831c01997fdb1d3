/*
 * Passes incoming connect messages to the client, whose handling may fail with a connect-peer
 * exception.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.ConnectMessage;
import com.peldavo.p2p.peer.error.ConnectPeerException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class ConnectMessageHandler extends AbstractP2PMessageHandler<ConnectMessage> {

    @Autowired
    protected ConnectMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final ConnectMessage message) throws ConnectPeerException {
        p2PClient.connectReceived(message);
    }

    @Override
    public Class<ConnectMessage> getMessageTypeToHandle() {
        return ConnectMessage.class;
    }


}
