/*
 * Shared in-memory map from session id to ChatSession, reached through static methods; the
 * synchronized wrapper makes each single get, put or remove atomic.
 */
package com.elvevik.plugins.ai.chat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AIChatRegistry {

	private static Map<String, ChatSession> chatSessions = Collections.synchronizedMap(new HashMap<>());

	public static ChatSession getChatSession(String id) {
		return chatSessions.get(id);
	}
	
	public static void registerChatSession(ChatSession session) {
		chatSessions.put(session.getSessionId(), session);
	}

	public static void removeChatSession(String id) {
		chatSessions.remove(id);
	}

}
