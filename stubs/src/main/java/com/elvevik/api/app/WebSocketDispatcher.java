/*
 * Stand-in for the platform that loads these plug-ins: serves the websockets /socket/{handler} by
 * the PluginWebSocketHandler beans, each connection with its URL's query parameters and the HTTP
 * session of the visitor that opened it; what a handler attached as its output is closed when the
 * connection ends.
 */
package com.elvevik.api.app;

import jakarta.servlet.http.HttpSession;

import java.nio.ByteBuffer;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;
import org.springframework.web.util.UriComponentsBuilder;

@Configuration
@EnableWebSocket
public class WebSocketDispatcher extends AbstractWebSocketHandler implements WebSocketConfigurer {

	private static final String CLIENT = "client", HANDLER = "handler", HTTP_SESSION = "httpSession";

	/**
	 * Messages of up to 4 MiB (a browser's camera frames and audio).
	 */
	@Bean
	public ServletServerContainerFactoryBean webSocketContainer() {
		var container = new ServletServerContainerFactoryBean();
		container.setMaxTextMessageBufferSize(1 << 22);
		container.setMaxBinaryMessageBufferSize(1 << 22);
		return container;
	}

	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		registry.addHandler(this, "/socket/**").addInterceptors(new HandshakeInterceptor() {
			@Override
			public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler handler,
					Map<String, Object> attributes) {
				if (request instanceof ServletServerHttpRequest servlet && servlet.getServletRequest().getSession(false) != null) {
					attributes.put(HTTP_SESSION, servlet.getServletRequest().getSession(false));
				}
				return true;
			}

			@Override
			public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler handler,
					Exception exception) {
			}
		});
	}

	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		var uri = session.getUri();
		var name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
		var handler = App.beans(PluginWebSocketHandler.class).stream().filter(h -> h.handles(name)).findFirst();
		if (handler.isEmpty()) {
			session.close(CloseStatus.POLICY_VIOLATION.withReason("No handler " + name));
			return;
		}
		Map<String, String> parameters = UriComponentsBuilder.fromUri(uri).build().getQueryParams().toSingleValueMap();
		var client = new WebSocketClient<>(new ConcurrentWebSocketSessionDecorator(session, 10000, 1 << 24), parameters,
				(HttpSession) session.getAttributes().get(HTTP_SESSION));
		session.getAttributes().put(CLIENT, client);
		session.getAttributes().put(HANDLER, handler.get());
		handler.get().connectionOpened(client);
	}

	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
		handler(session).handleTextMessage(client(session), message.getPayload(), message.getPayloadLength());
	}

	@Override
	protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) throws Exception {
		ByteBuffer payload = message.getPayload();
		handler(session).handleBinaryMessage(client(session), payload, message.getPayloadLength());
	}

	@Override
	public void handleTransportError(WebSocketSession session, Throwable exception) {
		if (handler(session) != null) {
			handler(session).handleError(client(session), exception);
		}
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
		if (handler(session) != null) {
			handler(session).connectionClosed(client(session), status.getReason());
			if (client(session).getAttachment() instanceof WebSocketOutput output) {
				output.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static PluginWebSocketHandler<Object> handler(WebSocketSession session) {
		return (PluginWebSocketHandler<Object>) session.getAttributes().get(HANDLER);
	}

	@SuppressWarnings("unchecked")
	private static WebSocketClient<Object> client(WebSocketSession session) {
		return (WebSocketClient<Object>) session.getAttributes().get(CLIENT);
	}
}
