/*
 * Stand-in for the VPN library's NIC details: the interface's name and its addresses.
 */
package com.elvevik.nodal.core.lib;

import java.net.InterfaceAddress;

public interface NetworkInterfaceInfo<ADDR extends VpnAddress> {

	String getName();

	InterfaceAddress[] getInterfaceAddresses();

	ADDR address();
}
