/*
 * Stand-in for the platform that loads these plug-ins: one websocket connection as its handler
 * sees it: the parameters of its URL, the object the handler attached, and sending.
 */
package com.elvevik.api.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketClient<T> {

	private final WebSocketSession session;
	private final Map<String, String> parameters;
	private T attachment;

	public WebSocketClient(WebSocketSession session, Map<String, String> parameters) {
		this.session = session;
		this.parameters = parameters;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public T getAttachment() {
		return attachment;
	}

	public void setAttachment(T attachment) {
		this.attachment = attachment;
	}

	public void sendBinaryMessage(ByteBuffer data) throws IOException {
		session.sendMessage(new BinaryMessage(data));
	}

	public void sendTextMessage(String text) throws IOException {
		session.sendMessage(new TextMessage(text));
	}

	public void close() {
		try {
			if (session.isOpen()) {
				session.close(CloseStatus.NORMAL);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
