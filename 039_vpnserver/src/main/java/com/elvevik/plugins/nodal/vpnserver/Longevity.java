package com.elvevik.plugins.nodal.vpnserver;

/**
 * How long a network client's devices keep their lease and peer.
 */
public enum Longevity {
	/** The device keeps its lease and its peer while idle. */
	PERMANENT,
	/** The device is de-authorised once idle past the handshake timeout. */
	SESSION
}
