/*
 * Stand-in for the platform that loads these plug-ins: a message on the message bus: from sourceId
 * (e.g. a chat) to receipientId (e.g. the bot that received it), of the owner's, on a platform,
 * with its text (payload). replyTo takes the answers; reply marks an answer.
 */
package com.elvevik.api.app.messaging;

import com.elvevik.api.user.User;

import java.util.Map;

public record Message(MessageType type, String sourceId, String receipientId, User owner, String platform,
		Map<String, Object> metadata, String payload, boolean reply, MessageSubscriber replyTo) {
}
