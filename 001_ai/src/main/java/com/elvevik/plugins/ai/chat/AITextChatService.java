/*
 * Marker type for text chat services, tied to a TextChatSession subtype.
 */
package com.elvevik.plugins.ai.chat;

public interface AITextChatService<T extends TextChatSession> {

}
