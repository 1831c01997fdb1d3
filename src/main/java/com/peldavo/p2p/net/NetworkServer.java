/*
 * Base for a peer-to-peer listener that binds the peer's port and hands each incoming TCP
 * connection, or the single UDP socket, to a receive handler. Each handler is built by a fresh
 * prototype initializer bean. start blocks its calling thread while listening. close, called from
 * another thread, sets the flag and closes the listening sockets and every tracked handler.
 * Handlers leave the tracked list through the removeHandler callback.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.ServerConnectException;
import com.peldavo.p2p.peer.entity.NetAddress;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public abstract class NetworkServer implements NetworkAgent {

	private final static Logger logger = LoggerFactory.getLogger(NetworkServer.class);

	private final ApplicationContext context;

	private final TransportProtocol transportProtocol;

	private ServerSocket listener;
	private DatagramSocket socket;
	/**
	 * Synchronized because it is touched by the start thread, by close and by handler close
	 * callbacks.
	 */
	private final List<P2PHandler> handlers;
	/**
	 * Starts true so the first start call proceeds. It is false while listening and set back to
	 * true by close, which also ends the accept loop.
	 */
	private final AtomicBoolean shutdown = new AtomicBoolean(true);

	protected NetworkServer(ApplicationContext context, TransportProtocol transportProtocol) {
		this.context = context;
		this.transportProtocol = transportProtocol;
		handlers = Collections.synchronizedList(new ArrayList<>());
	}

	protected void start(NetAddress peerAddress, String peerId) throws ServerConnectException {

		try {

			if (shutdown.get()) {

				logger.debug("Listening for incoming connections, port: [{}] ", peerAddress.getPort());
				logger.debug("PeerId: [{}] ", peerId);

				shutdown.set(false);

				if (TransportProtocol.udp.equals(transportProtocol)) {
					socket = new DatagramSocket(peerAddress.getPort());

					var networkInitializer = context.getBean(P2PNetworkUdpInitializer.class);
					handlers.add(networkInitializer.initReceiver(socket, this::removeHandler));
					while (!shutdown.get()) {
					}

				} else {
					listener = new ServerSocket(peerAddress.getPort());

					while (!shutdown.get()) {

						// Blocks until a peer connects. Closing the listener from close makes this
						// throw, which leaves the loop through the IOException handler below.
						Socket socket = listener.accept();

						try {

							var networkInitializer = context.getBean(P2PNetworkTcpInitializer.class);
							handlers.add(networkInitializer.initReceiver(socket, this::removeHandler));
						} catch (P2PHandlerException e) {
							logger.error(e.getMessage(), e);
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("Peer server error: [{}]", e.getMessage());
			if (!shutdown.get()) {
				throw new ServerConnectException(e);
			}
		}
	}

	/**
	 * Passed to each initializer as the close callback, so a closed handler stops being tracked.
	 */
	private void removeHandler(P2PHandler handler) {
		handlers.remove(handler);
	}


	public void close() {

		logger.info("Closing network server...");
		try {

			if (!shutdown.get()) {

				shutdown.set(true);

				if (listener != null) {
					listener.close();
				}
				if (socket != null) {
					socket.close();
				}
				Iterator<P2PHandler> iter = handlers.iterator();
				while (iter.hasNext()) {
					P2PHandler handler = iter.next();
					if (handler != null) {
						handler.close();
					}
				}
			}
		} catch (IOException e) {
			logger.error("[{}] closed with error: [{}]", this.getClass().getName(), e.getMessage(), e);
		}

		logger.debug("[{}] closed successfully.", this.getClass().getName());
	}

}
