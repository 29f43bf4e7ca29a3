/*
 * Stand-in for the VPN library's remote controller: the host services a node agent exports on its
 * bus, in the types the bus carries.
 */
package com.elvevik.nodal.core.remote.controller;

import org.freedesktop.dbus.interfaces.DBusInterface;

public interface RemotePlatform extends DBusInterface {

	boolean isIpForwardingEnabledOnSystem();

	void setIpForwardingEnabledOnSystem(boolean enabled);

	/**
	 * The names of the host's NICs and VPN interfaces.
	 */
	String[] getAddressNames();

	/**
	 * The default gateway as its interface and address, or empty where none is set.
	 */
	String[] getDefaultGateway();

	/**
	 * Sets the default gateway (interface and address), or clears it where both are empty.
	 */
	void setDefaultGateway(String nativeIface, String address);
}
