/*
 * Stand-in for the platform that loads these plug-ins: what a websocket handler attaches to a
 * connection to write to it.
 */
package com.elvevik.api.app;

public interface WebSocketOutput {
}
