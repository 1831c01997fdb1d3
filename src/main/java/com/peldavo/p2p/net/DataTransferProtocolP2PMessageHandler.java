package com.peldavo.p2p.net;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A handler starts closed; a subclass must call initNetwork() before isClosed() reports open.
 */
abstract class DataTransferProtocolP2PMessageHandler implements P2PHandler {

    private final DataTransferManager manager;
    /**
     * Starts true so that nothing treats the handler as open before the network is set up.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);

    DataTransferProtocolP2PMessageHandler(DataTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void close() {
        closed.set(true);
    }

    /**
     * passes the received message to the {@link DataTransferManager}
     *
     * @param message message received from peer
     * @param address sender peer address
     */
    @Override
    public void handleRead(byte[] message, InetAddress address, P2PHandler receiveHandler) throws Exception {
        manager.messageReceived(message, address, receiveHandler);
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * The only place the handler is marked open; close() sets it back.
     */
    protected void initNetwork() {
        closed.set(false);
    }
}
