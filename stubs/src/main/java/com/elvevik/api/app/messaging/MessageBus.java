/*
 * Stand-in for the platform that loads these plug-ins: the message bus. A dispatched message goes
 * at once to each subscriber of its type, not to the sender (its replyTo); a subscriber answers
 * through the message's replyTo. A subscriber's failure is logged and does not reach the sender.
 */
package com.elvevik.api.app.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageBus {

	static Logger log = LoggerFactory.getLogger(MessageBus.class);

	private final Map<MessageType, List<MessageSubscriber>> subscribers = new ConcurrentHashMap<>();

	public void subscribe(MessageType type, MessageSubscriber subscriber) {
		subscribers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(subscriber);
	}

	public void unsubscribe(MessageType type, MessageSubscriber subscriber) {
		subscribers.getOrDefault(type, List.of()).remove(subscriber);
	}

	public void dispatch(Message message) {
		var to = subscribers.getOrDefault(message.type(), List.of());
		if (to.isEmpty()) {
			log.info("No subscriber takes {} messages from {}", message.type(), message.platform());
		}
		for (var subscriber : to) {
			if (subscriber != message.replyTo()) {
				try {
					subscriber.onMessage(message);
				} catch (RuntimeException e) {
					log.error("Subscriber {} failed on a {} message", subscriber, message.type(), e);
				}
			}
		}
	}
}
