/*
 * Common base for the received-message handlers: it keeps the client reference and wraps each
 * subclass's handle call with a debug log line.
 */
package com.peldavo.p2p.client.handlers;

import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.net.ReceivedMessageHandler;
import com.peldavo.p2p.net.message.P2PMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractP2PMessageHandler<T extends P2PMessage> implements ReceivedMessageHandler<T> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractP2PMessageHandler.class);
    /**
     * Set once in the constructor; each subclass forwards its messages to this client.
     */
    final P2PClient p2PClient;

    AbstractP2PMessageHandler(final P2PClient p2PClient) {
        this.p2PClient = p2PClient;
    }

    @Override
    public final void handleMessage(final T message) throws Exception {
        logger.debug("Handling message [{}] in [{}]...", message, getClass().getName());
        handle(message);
    }

    protected abstract void handle(final T message) throws Exception;

}
