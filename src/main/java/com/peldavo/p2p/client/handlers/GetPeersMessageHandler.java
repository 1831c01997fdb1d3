/*
 * Passes peer-list requests to the client, whose answer may fail with a SendPeersException.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.GetPeersMessage;
import com.peldavo.p2p.peer.error.SendPeersException;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class GetPeersMessageHandler extends AbstractP2PMessageHandler<GetPeersMessage> {

    public GetPeersMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final GetPeersMessage message) throws SendPeersException {
        p2PClient.getPeersReceived(message);
    }

    @Override
    public Class<GetPeersMessage> getMessageTypeToHandle() {
        return GetPeersMessage.class;
    }
}
