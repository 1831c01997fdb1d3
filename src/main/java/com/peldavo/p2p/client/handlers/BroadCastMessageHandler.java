/*
 * Forwards broadcast messages to the client's broadcast callback.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.BroadCastMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public final class BroadCastMessageHandler extends AbstractP2PMessageHandler<BroadCastMessage> {

    @Autowired
    BroadCastMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }


    @Override
    protected void handle(BroadCastMessage message) throws Exception {
        p2PClient.broadCastMessageReceived(message);
    }

    /**
     * Tells the publisher side which message class this handler accepts; keep it in step with the
     * generic parameter.
     */
    @Override
    public Class<BroadCastMessage> getMessageTypeToHandle() {
        return BroadCastMessage.class;
    }
}
