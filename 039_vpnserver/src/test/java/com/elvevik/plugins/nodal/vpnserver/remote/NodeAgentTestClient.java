/*
 * The constructor prepares the bus before any dial-in. dialIn then opens the dbus exec channel and
 * a fresh connection to the same socket, and two daemon threads copy bytes each way, so the
 * server's calls land on this object's methods. These methods keep the state the test reads back:
 * the forwarding flag, the last test port, the gateway and the reserved ports. That state lives in
 * volatile fields and a concurrent set because the calls arrive on other threads. close takes the
 * setup down in roughly reverse order.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.nodal.core.remote.controller.RemotePlatform;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.freedesktop.dbus.bin.EmbeddedDBusDaemon;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;

/**
 * A node agent as the test runs it: its own bus (an embedded bus daemon on a unix socket) where it
 * exports its status and host services under the agent's bus name; it signs in to the node agent
 * interface with its key and hands its bus over on the "dbus" command.
 */
class NodeAgentTestClient implements VPNNodeAgentStatus, RemotePlatform, Closeable {

	/**
	 * Requested on the private bus before this object is exported at the root path.
	 */
	static final String BUS_NAME = "com.elvevik.nodal.agent.NodalAgent";

	private final Path dir;
	private final EmbeddedDBusDaemon daemon;
	private final DBusConnection bus;
	private final SshClient ssh = SshClient.setUpDefaultClient();
	/**
	 * Ports handed out by reservePort and not yet released. NodeAgentTest reads this set by
	 * reflection to see where the wizard reserved.
	 */
	private final Set<Integer> reserved = ConcurrentHashMap.newKeySet();
	private volatile boolean forwarding;
	private volatile int testPort;
	private volatile String[] gateway = new String[0];
	/**
	 * Set by each dialIn; close ends the session held last.
	 */
	private ClientSession session;

	NodeAgentTestClient() throws Exception {
		dir = Files.createTempDirectory("agent");
		var address = "unix:path=" + dir.resolve("bus");
		// listen=true makes the daemon serve on the address. The connection below dials the same
		// address without it.
		daemon = new EmbeddedDBusDaemon(address + ",listen=true");
		daemon.startInBackgroundAndWait(10000);
		// withShared(false) gives this client its own connection rather than a reused shared one.
		bus = DBusConnectionBuilder.forAddress(address).withShared(false).build();
		bus.requestBusName(BUS_NAME);
		bus.exportObject("/", this);
		ssh.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		// No default identities are loaded, so each dialIn offers only the key it is given.
		ssh.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
		ssh.start();
	}

	/**
	 * Signs in as the user name given (user@agent) with the key; false where the key is refused.
	 * Signed in, the bus goes over.
	 */
	boolean dialIn(int port, String username, KeyPair key) throws IOException {
		session = ssh.connect(username, "127.0.0.1", port).verify(10000).getSession();
		session.addPublicKeyIdentity(key);
		try {
			// A refused key surfaces as an IOException from verify. The session is then closed and
			// false returned, so the caller can dial again.
			session.auth().verify(10000);
		} catch (IOException e) {
			session.close(true);
			return false;
		}
		// The inverted out stream carries what the server sends and is written into the socket.
		// Socket reads go into the inverted in stream, back to the server.
		var channel = session.createExecChannel("dbus");
		channel.open().verify(10000);
		var sock = SocketChannel.open(UnixDomainSocketAddress.of(dir.resolve("bus")));
		pump(channel.getInvertedOut(), sock);
		pump(sock, channel.getInvertedIn());
		return true;
	}

	boolean isForwarding() {
		return forwarding;
	}

	@Override
	public void close() throws IOException {
		if (session != null)
			session.close(true);
		ssh.stop();
		bus.disconnect();
		daemon.close();
	}

	@Override
	public String getObjectPath() {
		return "/";
	}

	@Override
	public String[] getExternalAddresses() {
		return new String[] { InetAddress.getLoopbackAddress().getHostAddress() };
	}

	@Override
	public String getLocalHostname() {
		return "agent-host.test";
	}

	@Override
	public Map<String, String> getSystemProperties() {
		var m = new HashMap<String, String>();
		// Copied into a String map because the bus interface declares Map<String, String> while
		// Properties holds objects.
		System.getProperties().forEach((k, v) -> m.put(String.valueOf(k), String.valueOf(v)));
		return m;
	}

	@Override
	public Map<String, String> getEnvironment() {
		return System.getenv();
	}

	@Override
	public boolean isPortTestRunning() {
		return false;
	}

	@Override
	public void startPortTest(int serverPort) {
		testPort = serverPort;
	}

	@Override
	public void stopPortTest() {
	}

	@Override
	public String awaitTestReply() {
		// The reply names the port from the last startPortTest, so a test can tell which wizard's
		// test it answered.
		return "reply on " + testPort;
	}

	@Override
	public ClusterConnectionInfo[] getClusterConnections() {
		return new ClusterConnectionInfo[0];
	}

	@Override
	public int nextFreePort() {
		// Port 0 lets the system choose. The socket closes before returning, so the port is only
		// known to be free at that moment.
		try (var s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void releasePort(int port) {
		reserved.remove(port);
	}

	@Override
	public int reservePort() {
		var port = nextFreePort();
		reserved.add(port);
		return port;
	}

	@Override
	public boolean isIpForwardingEnabledOnSystem() {
		return forwarding;
	}

	@Override
	public void setIpForwardingEnabledOnSystem(boolean enabled) {
		forwarding = enabled;
	}

	@Override
	public String[] getAddressNames() {
		return new String[] { "eth0" };
	}

	@Override
	public String[] getDefaultGateway() {
		return gateway;
	}

	@Override
	public void setDefaultGateway(String nativeIface, String address) {
		// An empty interface name clears the gateway; otherwise the array holds the interface,
		// then the address.
		gateway = nativeIface.isEmpty() ? new String[0] : new String[] { nativeIface, address };
	}

	private static void pump(InputStream in, SocketChannel out) {
		start(() -> {
			var buf = new byte[32768];
			int r;
			// Copies until the SSH side ends, then half-closes the socket so the bus daemon sees
			// end of stream.
			while ((r = in.read(buf)) != -1)
				out.write(ByteBuffer.wrap(buf, 0, r));
			out.shutdownOutput();
		});
	}

	private static void pump(SocketChannel in, OutputStream out) {
		start(() -> {
			var buf = ByteBuffer.allocate(32768);
			while (in.read(buf) != -1) {
				// position() is the count just read, and clear() resets the buffer for the next
				// read. At end of stream the output is closed, ending the channel's input to the
				// server.
				out.write(buf.array(), 0, buf.position());
				out.flush();
				buf.clear();
			}
			out.close();
		});
	}

	interface IOTask {
		void run() throws IOException;
	}

	private static void start(IOTask task) {
		// Each pump gets its own daemon thread so it cannot keep the JVM alive. An IOException
		// just ends that thread.
		var t = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
				// the server or the bus has gone
			}
		}, "agent-pump");
		t.setDaemon(true);
		t.start();
	}
}
