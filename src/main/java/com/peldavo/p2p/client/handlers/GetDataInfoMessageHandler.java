/*
 * Forwards requests for data information to the client, which answers them; a failed reply
 * surfaces as a GetDataInfoReplyException.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.GetDataInfoMessage;
import com.peldavo.p2p.peer.error.GetDataInfoReplyException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class GetDataInfoMessageHandler extends AbstractP2PMessageHandler<GetDataInfoMessage> {

    @Autowired
    public GetDataInfoMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final GetDataInfoMessage message) throws GetDataInfoReplyException {
        p2PClient.getDataInfoMessageReceived(message);
    }

    /**
     * Names the accepted message class; must match the generic parameter.
     */
    @Override
    public Class<GetDataInfoMessage> getMessageTypeToHandle() {
        return GetDataInfoMessage.class;
    }
}
