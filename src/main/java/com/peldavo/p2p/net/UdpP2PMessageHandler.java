/*
 * Sends raw byte messages to one UDP host and port; the prototype scope gives each handler its own
 * socket and target. setSocket stores them and runs the inherited network setup, and send and
 * close both use the stored socket, so setSocket must be called first. close releases the parent's
 * resources before the socket.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.error.SendMessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * UDP P2P message handler implementation
 */
@Component
@Scope(value = "prototype")
final class UdpP2PMessageHandler extends DataTransferProtocolP2PMessageHandler {
    private final static Logger logger = LoggerFactory.getLogger(UdpP2PMessageHandler.class);

    /**
     * socket used for communication
     */
    private DatagramSocket socket;

    /**
     * receiver's host address
     */
    private String host;

    /**
     * receiver's port number
     */
    private int port;

    UdpP2PMessageHandler(DataTransferManager dataTransferManager) {
        super(dataTransferManager);
    }

    @Override
    public void close() {
        logger.info("Closing message handler [{}]...", this.getClass().getName());

        super.close();
        // The isClosed guard skips a socket that is already closed.
        if (!socket.isClosed())
            socket.close();

        logger.debug("[{}] closed successfully.", this.getClass().getName());
    }

    @Override
    public void send(byte[] message) throws SendMessageException {
        logger.debug("sending message to [{}:{}].", host, port);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Writing through ObjectOutputStream wraps the bytes as a serialized array, so the
            // receiver has to read them with object deserialization, not as raw data.
            ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(message);
            byte[] buf = byteArrayOutputStream.toByteArray();
            // The host name is resolved on every send; an unknown host raises an IOException and
            // so surfaces as SendMessageException.
            DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(host), port);
            socket.send(packet);
        } catch (IOException e) {
            throw new SendMessageException(e);
        }
    }

    @Override
    public void setSocket(DatagramSocket socket, String host, int port) {
        this.socket = socket;
        this.host = host;
        this.port = port;

        initNetwork();
    }

    @Override
    public DatagramSocket getDatagramSocket() {
        return socket;
    }
}
