/*
 * Registers handlers per message type enum and dispatches received messages to them.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.message.P2PMessage;

public interface ReceivedMessagePublisher {

	void subscribeMessageHandler(Enum messageType, ReceivedMessageHandler handler);

	void messageReceived(P2PMessage message);

}
