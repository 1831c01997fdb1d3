/*
 * Forwards replication messages to the client's replication callback.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.message.ReplicationMessage;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
public class ReplicationMessageHandler extends AbstractP2PMessageHandler<ReplicationMessage> {

    ReplicationMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(ReplicationMessage message) throws Exception {
        p2PClient.replicationMessageReceived(message);
    }

    /**
     * Must match the generic parameter.
     */
    @Override
    public Class<ReplicationMessage> getMessageTypeToHandle() {
        return ReplicationMessage.class;
    }
}
