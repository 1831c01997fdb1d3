/*
 * Passes replies carrying data information to the client's reply callback.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.GetDataInfoReplyMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class GetDataInfoReplyMessageHandler extends AbstractP2PMessageHandler<GetDataInfoReplyMessage> {

    @Autowired
    public GetDataInfoReplyMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final GetDataInfoReplyMessage message) {
        p2PClient.getDataInfoReplyMessageReceived(message);
    }

    /**
     * Names the accepted message class; must match the generic parameter.
     */
    @Override
    public Class<GetDataInfoReplyMessage> getMessageTypeToHandle() {
        return GetDataInfoReplyMessage.class;
    }

}
