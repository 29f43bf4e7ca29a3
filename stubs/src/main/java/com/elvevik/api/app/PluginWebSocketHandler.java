/*
 * Stand-in for the platform that loads these plug-ins: a plug-in's websocket handler, reached at
 * /socket/{handler}?{parameters} by the handler whose handles(handler) is true. T is what the
 * handler attaches to each connection.
 */
package com.elvevik.api.app;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface PluginWebSocketHandler<T> {

	boolean handles(String handler);

	void connectionOpened(WebSocketClient<T> websocket) throws IOException;

	void handleTextMessage(WebSocketClient<T> websocket, String payload, int payloadLength) throws IOException;

	void handleBinaryMessage(WebSocketClient<T> websocket, ByteBuffer payload, int payloadLength) throws IOException;

	void handleError(WebSocketClient<T> websocket, Throwable exception);

	void connectionClosed(WebSocketClient<T> websocket, String reason);
}
