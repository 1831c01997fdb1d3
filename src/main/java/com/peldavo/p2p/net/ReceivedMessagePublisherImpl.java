/*
 * Routes each received message to the handlers subscribed under its message type enum, keeping a
 * list of handlers per type. A handler is called only if the message is an instance of the class
 * it declares. A handler that throws is logged without stopping the others.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.message.P2PMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
final class ReceivedMessagePublisherImpl implements ReceivedMessagePublisher {

	private static final Logger logger = LoggerFactory.getLogger(ReceivedMessagePublisherImpl.class);

	private final Map<Enum, List<ReceivedMessageHandler>> handlers;

	@Autowired
	ReceivedMessagePublisherImpl() {
		handlers = new HashMap<>();
	}

	@Override
	public void subscribeMessageHandler(Enum messageType, ReceivedMessageHandler handler) {

		// computeIfPresent appends to an existing list. computeIfAbsent then creates a list
		// holding the handler only when no entry existed, so each call adds the handler once.
		// Subscribing the same handler twice makes it run twice per message.
		handlers.computeIfPresent(messageType, (e, r) -> {
			r.add(handler);
			return r;
		});
		handlers.computeIfAbsent(messageType, r -> new ArrayList<>() {
			{
				add(handler);
			}
		});
	}

	@Override
	public void messageReceived(P2PMessage message) {

		logger.debug("Publishing received message [{}]", message);
		Enum messageType = message.getMessageType();
		// With no subscribers for the type the list is null, and the message is only logged.
		List<ReceivedMessageHandler> receivedMessageHandlers = handlers.get(messageType);
		if (receivedMessageHandlers != null) {
			for (ReceivedMessageHandler receivedMessageHandler : receivedMessageHandlers) {
				Class clazz = receivedMessageHandler.getMessageTypeToHandle();
				if (clazz.isInstance(message)) {

					try {
						receivedMessageHandler.handleMessage(message);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}

		logger.debug("Published received message [{}]", message);
	}
}
