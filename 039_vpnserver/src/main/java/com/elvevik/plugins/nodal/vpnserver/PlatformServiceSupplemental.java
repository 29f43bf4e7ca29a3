/*
 * Declares the host services a VPN node relies on: address and hostname lookup, a scheduled work
 * queue, process properties and environment, port testing, cluster connections and port
 * reservation.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.plugins.nodal.vpnserver.remote.ClusterConnectionInfo;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public interface PlatformServiceSupplemental extends Closeable {
	String[] getExternalAddresses();

	String getLocalHostname();
	
	ScheduledExecutorService getQueue();

	Map<String, String> getSystemProperties();

	Map<String, String> getEnvironment();

	/**
	 * Redeclared without IOException, so callers need not catch a checked exception.
	 */
	@Override
	void close();

	void startPortTest(int port);

	boolean isPortTestRunning();

	String awaitTestReply();

	void stopPortTest();

	Set<ClusterConnectionInfo> getClusterConnections();

	int nextFreePort();

	void releasePort(int port);

	int reservePort();
}
