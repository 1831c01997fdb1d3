/*
 * Forwards data block requests to the client, which is left to read and answer with the requested
 * block.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.datafile.error.DataReadException;
import com.peldavo.p2p.net.message.DataBlockRequestMessage;
import com.peldavo.p2p.peer.error.DataBlockResponseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
final class DataBlockRequestMessageHandler extends AbstractP2PMessageHandler<DataBlockRequestMessage> {

    @Autowired
    public DataBlockRequestMessageHandler(P2PClient p2PClient) {
        super(p2PClient);
    }

    @Override
    protected void handle(final DataBlockRequestMessage message) throws DataReadException, DataBlockResponseException {
        p2PClient.dataBlockRequestMessageReceived(message);
    }

    /**
     * Returned class must match the generic type, as it names the messages routed here.
     */
    @Override
    public Class<DataBlockRequestMessage> getMessageTypeToHandle() {
        return DataBlockRequestMessage.class;
    }

}
