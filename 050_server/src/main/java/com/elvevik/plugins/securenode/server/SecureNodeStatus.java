/*
 * Connection state of a node; untracked nodes report DISCONNECTED.
 */
package com.elvevik.plugins.securenode.server;

public enum SecureNodeStatus {

	DISCONNECTED, CONNECTING, CONNECTED
}
