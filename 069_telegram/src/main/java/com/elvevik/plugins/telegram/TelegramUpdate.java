/*
 * Maps one getUpdates entry, with Jackson, into an update that holds a nested Message, which holds
 * a Chat. Keys that the classes do not declare are ignored at every level, and snake_case keys are
 * bound through JsonProperty.
 */
package com.elvevik.plugins.telegram;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One update of the Bot API: its id and the message it brings, with the chat the message is in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelegramUpdate {

	@JsonProperty("update_id")
	private int updateId;

	/**
	 * Null when the update has no message key, because Jackson leaves missing fields at their
	 * defaults.
	 */
	private Message message;

	public int getUpdateId() {
		return updateId;
	}

	public void setUpdateId(int updateId) {
		this.updateId = updateId;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Message {

		/**
		 * A long, read from the message_id key.
		 */
		@JsonProperty("message_id")
		private long messageId;

		private String text;

		private Chat chat;

		public long getMessageId() {
			return messageId;
		}

		public void setMessageId(long messageId) {
			this.messageId = messageId;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public Chat getChat() {
			return chat;
		}

		public void setChat(Chat chat) {
			this.chat = chat;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Chat {

		/**
		 * A long, read from the chat's id key.
		 */
		private long id;

		/**
		 * Null for chats whose JSON has no first_name.
		 */
		@JsonProperty("first_name")
		private String firstName;

		/**
		 * Kept as raw text rather than an enum, so any chat type the API sends still deserializes.
		 */
		private String type;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
