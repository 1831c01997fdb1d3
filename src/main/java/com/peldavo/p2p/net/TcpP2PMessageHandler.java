/*
 * Sends messages over a TCP socket by writing each byte array as a serialized object, extending
 * DataTransferProtocolP2PMessageHandler. setSocket must run before send, since it creates the
 * output stream and then calls initNetwork. close runs the base close before closing the socket
 * and the stream.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.SendMessageException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
final class TcpP2PMessageHandler extends DataTransferProtocolP2PMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(TcpP2PMessageHandler.class);
    private Socket socket;
    private ObjectOutputStream out;

    TcpP2PMessageHandler(DataTransferManager manager) {
        super(manager);
    }

    @Override
    public void close() {
        logger.info("Closing message handler [{}]...", this.getClass().getName());
        super.close();
        // The socket is closed before the stream, and a failure in either is logged, not thrown.
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            logger.error("[{}] closed with error: [{}]", this.getClass().getName(), e.getMessage(), e);
        }
        logger.debug("[{}] closed successfully.", this.getClass().getName());
    }

    @Override
    public void send(byte[] message) throws SendMessageException {

        logger.debug("sending message to [{}:{}].", socket.getInetAddress().getHostAddress(), socket.getPort());

        try {
            out.writeObject(message);
            out.flush();
            // Resetting after each message clears the stream's record of written objects. The next
            // array is then written in full rather than as a back-reference, and that record does
            // not grow with every send.
            out.reset();
        } catch (IOException e) {
            throw new SendMessageException(e);
        }
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public void setSocket(Socket socket) throws P2PHandlerException {
        try {
            this.socket = socket;

            // Overriding writeStreamHeader with reset writes a reset marker instead of the usual
            // magic and version header when the stream is created.
            out = new ObjectOutputStream(socket.getOutputStream()) {

                @Override
                protected void writeStreamHeader() throws IOException {

                    reset();
                }
            };

            initNetwork();
        } catch (IOException e) {
            throw new P2PHandlerException("Can't create output stream.", e);
        }
    }
}
