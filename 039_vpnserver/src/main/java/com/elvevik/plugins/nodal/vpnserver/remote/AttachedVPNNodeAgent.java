/*
 * Wraps one live SSH connection from a remote VPN node agent and, once attachToBus is called with
 * a DBus connection, forwards platform and status queries to that agent over the bus. The
 * constructor captures identity from the SSH connection and the origin device. attachToBus must
 * run before getPlatformService or any status-backed method, which otherwise throw
 * IllegalStateException. Work for the agent is submitted to a private single-thread scheduled
 * queue. close shuts that queue, then the DBus link, then the SSH link.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.remote.controller.BusRemotePlatformService;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.proxy.ProxyCallback;
import com.elvevik.plugins.proxy.callback.CallbackOrigin;
import com.elvevik.plugins.sshd.UserSpec;
import com.sshtools.common.ssh.SshConnection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachedVPNNodeAgent extends UUIDEntity implements PlatformServiceSupplemental, ProxyCallback {

	private static final long serialVersionUID = 8826309182171863838L;

	private static Logger LOG = LoggerFactory.getLogger(AttachedVPNNodeAgent.class);
	
	public static final String RESOURCE_KEY = "attachedVPNNodeAgents";
	
	/**
	 * Taken from the origin device rather than the SSH connection, and fixed for the object's
	 * lifetime because setUuid refuses changes.
	 */
	private final String uuid;
	private final String remoteAddress;
	private final String deviceInfo;
	/**
	 * Transient fields (sshConnection, queue, dbusConnection, platformService) are skipped by Java
	 * serialization, so a deserialized copy holds null in each of them.
	 */
	private final transient SshConnection sshConnection;
	private final UserSpec user;
	private final transient ScheduledExecutorService queue;
	private final CallbackOrigin origin;
	private final SystemContext vpnContext;
	
	/**
	 * The only state with a public setter; everything else is set by the constructor or
	 * attachToBus.
	 */
	private String memo;
	private transient DBusConnection dbusConnection;
	private transient PlatformService<?> platformService;
	private VPNNodeAgentStatus status;
	
	public AttachedVPNNodeAgent(SshConnection sshConnection, 
			String memo, CallbackOrigin origin, SystemContext vpnContext) {
		
		this.sshConnection = sshConnection;
		this.memo = memo;
		this.origin = origin;
		this.vpnContext = vpnContext;
		
		// Device info, user and remote address are read once here, so later changes on the
		// connection are not reflected.
		this.deviceInfo = sshConnection.getRemoteIdentification();
		this.user = new UserSpec.Builder().withSpec(sshConnection.getUsername()).build();
		this.remoteAddress = sshConnection.getRemoteIPAddress();
		this.uuid = origin.device().getUuid();
		// One worker thread means submitted tasks run one at a time; for a device named "office"
		// the thread is "AttachedVPNNodeAgentQueue-office".
		this.queue = Executors.newScheduledThreadPool(1, r -> 
			new Thread(r, "AttachedVPNNodeAgentQueue-" + origin.device().getName()));
	}
	
	public void attachToBus(DBusConnection dbusConnection) {
		// Stored before the try, so getDbusConnection and isOK see this connection even if the
		// setup below throws.
		this.dbusConnection = dbusConnection;
		
		try {
			
			LOG.info("Using DBus at {}", dbusConnection.getAddress());
			
			// The platform service is set before the status proxy; if the status lookup fails,
			// getPlatformService works while checkStatus still throws.
			platformService = new BusRemotePlatformService("com.elvevik.nodal.agent.NodalAgent", vpnContext, dbusConnection);
			// Status proxy for the object exported at path "/" under the same bus name as the
			// platform service.
			status = dbusConnection.getExportedObject("com.elvevik.nodal.agent.NodalAgent", "/", VPNNodeAgentStatus.class);
			
			if(!platformService.isIpForwardingEnabledOnSystem()) {
				LOG.info("IP forwarding is required, enabling");
				// A failure to enable forwarding is only logged, so attaching still succeeds
				// without it.
				try {
					platformService.setIpForwardingEnabledOnSystem(true);
				} catch (Exception e) {
					LOG.warn("Failed to setup IP forwarding.", e);
				}
			}
		} catch (Exception e) {
			// Any other setup failure, including the forwarding check itself, is rethrown
			// unchecked with the cause kept.
			throw new IllegalStateException("Could not connect to remote VPN bus.", e);
		}
	}

	public CallbackOrigin getOrigin() {
		return origin;
	}

	@Override
	public ScheduledExecutorService getQueue() {
		return queue;
	}
	
	/**
	 * False until attachToBus has supplied a connection, and false as soon as either link drops.
	 */
	public boolean isOK() {
		return sshConnection.isConnected() && dbusConnection != null && dbusConnection.isConnected();
	}

	public PlatformService<?> getPlatformService() {
		if(platformService == null) {
			throw new IllegalStateException("Platform service not yet available.");
		}
		return platformService;
	}

	public String getUUID() {
		return uuid;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public SshConnection getConnection() {
		return sshConnection;
	}
	
	public DBusConnection getDbusConnection() {
		return dbusConnection;
	}

	public UserSpec getUser() {
		return user;
	}

	/**
	 * Each status-backed method calls checkStatus first, so before attachToBus it throws
	 * IllegalStateException rather than a NullPointerException.
	 */
	@Override
	public String[] getExternalAddresses() {
		checkStatus();
		return status.getExternalAddresses();
	}


	@Override
	public String getLocalHostname() {
		checkStatus();
		return status.getLocalHostname();
	}

	@Override
	public void close() {
		if(LOG.isInfoEnabled())
			LOG.info("Closing attached node agent {}", origin.device().getName());
		
		// Nested finally blocks make the DBus and SSH disconnects run even when an earlier step
		// throws. shutdown lets queued tasks finish but does not wait for them.
		try {
			queue.shutdown();
		}
		finally {
			try {
				// Null when attachToBus was never called.
				if(dbusConnection != null) {
					dbusConnection.disconnect();
				}
			} finally {
				sshConnection.disconnect();
			}
		}
	}

	@Override
	public Map<String, String> getSystemProperties() {
		checkStatus();
		return status.getSystemProperties();
	}

	@Override
	public Map<String, String> getEnvironment() {
		checkStatus();
		return status.getEnvironment();
	}

	@Override
	public boolean isPortTestRunning() {
		checkStatus();
		return status.isPortTestRunning();
	}

	@Override
	public void startPortTest(int serverPort) {
		checkStatus();
		status.startPortTest(serverPort);
		
	}

	@Override
	public void stopPortTest() {
		checkStatus();
		status.stopPortTest();
		
	}

	@Override
	public String awaitTestReply() {
		checkStatus();
		return status.awaitTestReply();
	}

	@Override
	public Set<ClusterConnectionInfo> getClusterConnections() {
		checkStatus();
		// Set.of copies the remote array into an immutable set and throws if the array holds null
		// or duplicate entries.
		return Set.of(status.getClusterConnections());
	}

	@Override
	public int nextFreePort() {
		checkStatus();
		return status.nextFreePort();
	}

	@Override
	public void releasePort(int port) {
		checkStatus();
		status.releasePort(port);
	}

	@Override
	public int reservePort() {
		checkStatus();
		return status.reservePort();
	}

	/**
	 * Returns the same value as getUUID.
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Read live from the connection each time, unlike the captured user.
	 */
	public String getUsername() {
		return sshConnection.getUsername();
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}


	/**
	 * The uuid comes from the origin device and cannot be replaced.
	 */
	public void setUuid(String uuid) {
		throw new UnsupportedOperationException();
	}
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	private void checkStatus() {
		if(status == null) {
			throw new IllegalStateException("Status not yet available.");
		}
	}


}
