/*
 * Stand-in for the platform that loads these plug-ins: what a websocket handler attaches to a
 * connection to write to it, closed when the connection ends.
 */
package com.elvevik.api.app;

public interface WebSocketOutput {

	/**
	 * The connection ended: what it holds is let go.
	 */
	void close();
}
