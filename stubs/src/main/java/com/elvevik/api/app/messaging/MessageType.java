/*
 * Stand-in for the platform that loads these plug-ins: the kind of a message on the message bus.
 */
package com.elvevik.api.app.messaging;

public enum MessageType {
	CHAT
}
