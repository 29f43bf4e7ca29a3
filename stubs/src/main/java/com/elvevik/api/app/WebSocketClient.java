/*
 * Stand-in for the platform that loads these plug-ins: one websocket connection as its handler
 * sees it: the parameters of its URL, the object the handler attached, sending, and the HTTP
 * session of the visitor that opened it.
 */
package com.elvevik.api.app;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketClient<T> {

	private final WebSocketSession session;
	private final Map<String, String> parameters;
	private final HttpSession httpSession;
	private T attachment;

	public WebSocketClient(WebSocketSession session, Map<String, String> parameters, HttpSession httpSession) {
		this.session = session;
		this.parameters = parameters;
		this.httpSession = httpSession;
	}

	/**
	 * Runs the work on the HTTP session of the visitor that opened the connection.
	 *
	 * @throws IOException where the visitor had none
	 */
	public void doInSession(Consumer<HttpSession> work) throws IOException {
		doInSession(s -> {
			work.accept(s);
			return null;
		});
	}

	public <R> R doInSession(Function<HttpSession, R> work) throws IOException {
		if (httpSession == null) {
			throw new IOException("The connection has no HTTP session");
		}
		return work.apply(httpSession);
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
