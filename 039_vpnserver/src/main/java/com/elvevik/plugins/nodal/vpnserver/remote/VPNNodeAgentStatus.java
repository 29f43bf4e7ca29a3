package com.elvevik.plugins.nodal.vpnserver.remote;

import java.util.Map;

import org.freedesktop.dbus.interfaces.DBusInterface;

/**
 * The status calls a node agent answers over its bus: its addresses, host name, properties and
 * environment, the port test and the ports it hands out.
 */
public interface VPNNodeAgentStatus extends DBusInterface {

	String[] getExternalAddresses();

	String getLocalHostname();

	Map<String, String> getSystemProperties();

	Map<String, String> getEnvironment();

	boolean isPortTestRunning();

	void startPortTest(int serverPort);

	void stopPortTest();

	String awaitTestReply();

	ClusterConnectionInfo[] getClusterConnections();

	int nextFreePort();

	void releasePort(int port);

	int reservePort();
}
