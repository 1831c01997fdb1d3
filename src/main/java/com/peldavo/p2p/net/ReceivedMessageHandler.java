/*
 * Handles received messages of one P2PMessage subtype, reporting which class it accepts.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.message.P2PMessage;

public interface ReceivedMessageHandler<T extends P2PMessage> {

	void handleMessage(T message) throws Exception;

	Class<T> getMessageTypeToHandle();
}
