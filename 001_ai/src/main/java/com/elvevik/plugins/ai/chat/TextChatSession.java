/*
 * Mutable holder for a GenAI Chat and an id. The chat stays null until
 * AITextChatServiceImpl.initializeChatSession sets it.
 */
package com.elvevik.plugins.ai.chat;

import com.google.genai.Chat;

public class TextChatSession {
	Chat chat;
	String uuid;

	public Chat getChat() {
		return chat;
	}

	public void setChat(Chat chat) {
		this.chat = chat;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
