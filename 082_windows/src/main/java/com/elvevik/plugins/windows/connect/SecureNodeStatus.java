/*
 * Connection states per node UUID, from first contact to authentication.
 */
package com.elvevik.plugins.windows.connect;

public enum SecureNodeStatus {
	DISCONNECTED,
	CONNECTING,
	CONNECTED
}
