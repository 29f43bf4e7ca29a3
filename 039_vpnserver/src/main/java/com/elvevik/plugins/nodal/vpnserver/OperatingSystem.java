package com.elvevik.plugins.nodal.vpnserver;

/**
 * The operating system a script is for.
 */
public enum OperatingSystem {
	WINDOWS, LINUX, MACOS
}
