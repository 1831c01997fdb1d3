/*
 * Base for a peer-to-peer client connection that opens a TCP socket or a UDP datagram socket to a
 * host. It builds send and receive handlers through the protocol-specific initializer bean and
 * tears them down on close. The closed flag starts true, so start proceeds only once until close
 * sets it back. initializeHandlers instead closes the current handlers and reuses the socket held
 * by a receive handler supplied from outside.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.error.ClientConnectException;
import com.peldavo.p2p.net.error.P2PHandlerException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class NetworkClient implements NetworkAgent {

	private final static Logger logger = LoggerFactory.getLogger(NetworkClient.class);

	private final ApplicationContext context;
	private final TransportProtocol transportProtocol;
	protected P2PHandler sendHandler;
	protected P2PHandler receiveHandler;
	/**
	 * True means no handlers are active. start and initializeHandlers act only while it is true,
	 * and close acts only while it is false, so repeated close calls do nothing further.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(true);

	
	@Autowired
	protected NetworkClient(ApplicationContext context, TransportProtocol transportProtocol) {
		this.context = context;
		this.transportProtocol = transportProtocol;
	}

	protected void start(String host, int port) throws ClientConnectException, P2PHandlerException {

		try {

			if (closed.get()) {

				logger.info("Starting network client [{}:{}]", host, port);
				closed.set(false);

				if (TransportProtocol.udp.equals(transportProtocol)) {
					var socket = new DatagramSocket();
					var initializer = context.getBean(P2PNetworkUdpInitializer.class);
					// Both calls go to one initializer, so they return the same delegated handler
					// object. The close callback closes whichever handler it is given.
					receiveHandler = initializer.initReceiver(socket, P2PHandler::close);
					sendHandler = initializer.initSender(socket, host, port);
				} else {
					var socket  = new Socket(host, port);
					var initializer = context.getBean(P2PNetworkTcpInitializer.class);
					try {
						// For TCP the sender is set up before the receiver, again on one
						// initializer and therefore one handler.
						sendHandler = initializer.initSender(socket);
						receiveHandler = initializer.initReceiver(socket, P2PHandler::close);
					} catch (P2PHandlerException e) {
						// A handler that could not be set up leaves the socket open; close it and count the client as closed.
						socket.close();
						close();
						throw e;
					}
				}
				
				logger.debug("Network client started successfully.");
			}
		} catch (IOException e) {
			logger.error("Peer client [{}:{}] error: {} ({})", host, port, e.getMessage(), e.getClass().getName());
			close();
			throw new ClientConnectException(e);
		}
	}


	/**
	 * When send and receive are one object, that object is closed twice. Any exception is logged
	 * rather than rethrown, and the success message is logged either way.
	 */
	public void close() {

		logger.info("Closing network client...");
		try {

			if (!closed.get()) {

				closed.set(true);

				if (sendHandler != null) {
					sendHandler.close();
				}
				if (receiveHandler != null) {
					receiveHandler.close();
				}
			}
		} catch (Exception e) {
			logger.error("[{}] closed with error: [{}]", this.getClass().getName(), e.getMessage(), e);
		}

		logger.debug("[{}] closed successfully.", this.getClass().getName());
	}
	
	/**
	 * Compares with equals, so the argument must not be null. True means the given handler is not
	 * the one this client currently receives on.
	 */
	public boolean isReceiveHandlerMismatch(P2PHandler receiveHandler) {
		return !receiveHandler.equals(this.receiveHandler);
	}

	/**
	 * Rebinds this client to the connection already owned by receiveHandler. Closing first leaves
	 * the flag true, so the block below runs. A new sender is then built on that handler's socket,
	 * and the handler itself becomes the receiver. For UDP the handler must expose a
	 * DatagramSocket, for TCP a Socket.
	 */
	public void initializeHandlers(String host, int port, P2PHandler receiveHandler) throws P2PHandlerException {
		
		logger.info("Restarting network client [{}:{}]", host, port);
		close();
		if (closed.get()) {

			closed.set(false);

			if (TransportProtocol.udp.equals(transportProtocol)) {
				var socket = receiveHandler.getDatagramSocket();
				var initializer = context.getBean(P2PNetworkUdpInitializer.class);
				this.sendHandler = initializer.initSender(socket, host, port);
				this.receiveHandler = receiveHandler;
			} else {
				var socket = receiveHandler.getSocket();
				var initializer = context.getBean(P2PNetworkTcpInitializer.class);
				this.sendHandler = initializer.initSender(socket);
				this.receiveHandler = receiveHandler;
			}
			
			logger.debug("Network client restarted successfully.");
		}
	}
}
