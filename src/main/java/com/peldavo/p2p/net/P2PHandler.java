package com.peldavo.p2p.net;

import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.SendMessageException;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * One handler serves either TCP or UDP; the defaults do nothing for the transport that does not
 * apply.
 */
public interface P2PHandler {
	
	
	void send(byte[] message) throws SendMessageException;
	
	/**
	 * The receiveHandler argument identifies which handler read the message.
	 */
	void handleRead(byte[] message, InetAddress ip, P2PHandler receiveHandler) throws Exception;
	
	default void handle(Socket socket,  Consumer<P2PHandler> closeCallback) throws P2PHandlerException {
		//default implementation for UDP
	}
	
	default void handle(DatagramSocket socket, Consumer<P2PHandler> closeCallback) throws P2PHandlerException {
		//default implementation for TCP
	}
	
	boolean isClosed();

	default void setSocket(DatagramSocket socket, String host, int port) {
		//default implementation for TCP
	}
	
	/**
	 * Returns null for UDP handlers.
	 */
	default Socket getSocket() {
		//default implementation for UDP
		return null;
	}
	
	default void setSocket(Socket socket) throws P2PHandlerException {
		//default implementation for UDP
	}
	
	/**
	 * Returns null for TCP handlers.
	 */
	default DatagramSocket getDatagramSocket() {
		//default implementation for TCP
		return null;
	}
	
	void close();

}
