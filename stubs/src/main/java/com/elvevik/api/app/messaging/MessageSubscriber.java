/*
 * Stand-in for the platform that loads these plug-ins: takes messages from the message bus.
 */
package com.elvevik.api.app.messaging;

public interface MessageSubscriber {

	void onMessage(Message message);
}
