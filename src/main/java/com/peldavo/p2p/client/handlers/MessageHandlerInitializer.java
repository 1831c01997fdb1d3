/*
 * Registers one handler per received message type with the publisher, each fetched from the Spring
 * context with the given client as constructor argument. initializeMessageHandlers stores the
 * client first and then subscribes twelve type-to-handler pairs; subscribeHandler reads that
 * stored field, so it must be set before any subscription runs.
 */
package com.peldavo.p2p.client.handlers;

import static com.peldavo.p2p.net.message.P2PMessageTypes.*;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.ReceivedMessageHandler;
import com.peldavo.p2p.net.ReceivedMessagePublisher;
import com.peldavo.p2p.net.message.P2PMessageTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class MessageHandlerInitializer {

    private final ReceivedMessagePublisher publisher;
    private final ApplicationContext context;
    /**
     * Not final: each initializeMessageHandlers call overwrites it and subscribeHandler reads it.
     */
    private P2PClient p2PClient;

    @Autowired
    MessageHandlerInitializer(ReceivedMessagePublisher publisher, ApplicationContext context) {
        this.publisher = publisher;
        this.context = context;
    }

    /**
     * Synchronized so another call cannot replace the stored client partway through the
     * subscriptions. A null client makes every subscription a no-op.
     */
    public synchronized void initializeMessageHandlers(P2PClient p2PClient) {
        this.p2PClient = p2PClient;
        subscribeHandler(CONNECT, ConnectMessageHandler.class);
        subscribeHandler(DISCONNECT, DisconnectMessageHandler.class);
        subscribeHandler(GET_PEERS, GetPeersMessageHandler.class);
        subscribeHandler(SEND_PEERS, SendPeersMessageHandler.class);
        subscribeHandler(GET_DATA_INFO, GetDataInfoMessageHandler.class);
        subscribeHandler(GET_DATA_INFO_REPLY, GetDataInfoReplyMessageHandler.class);
        subscribeHandler(GET_DATA_BLOCK, DataBlockRequestMessageHandler.class);
        subscribeHandler(ECDH_HANDSHAKE, EcdhHandShakeMessageHandler.class);
        subscribeHandler(ECDSA_HANDSHAKE, EcdsaHandShakeMessageHandler.class);
        subscribeHandler(PEER_SEEDING, PeerSeedingMessageHandler.class);
        subscribeHandler(BROADCAST, BroadCastMessageHandler.class);
        subscribeHandler(REPLICATION, ReplicationMessageHandler.class);
    }

    private <T extends ReceivedMessageHandler> void subscribeHandler(P2PMessageTypes type, Class<T> handlerClass) {
        // getBean with an argument: lazy singleton handlers use it only when first created, while
        // the prototype broadcast handler is built anew on each call.
        if (p2PClient != null)
            publisher.subscribeMessageHandler(type, context.getBean(handlerClass, p2PClient));
    }

}
