/*
 * Stand-in for a syslog server: receives syslog messages on 127.0.0.1 over UDP (one message a
 * datagram) and TCP (messages ended by a newline), on the same port, and keeps the lines it
 * receives in memory.
 */
package stubs.syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SyslogStandIn {

	/** A line received, and over which protocol ("UDP" or "TCP"). */
	public record Line(String protocol, String text) {
	}

	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final List<Line> lines = new ArrayList<>();

	private SyslogStandIn(DatagramSocket udp, ServerSocket tcp) {
		this.udp = udp;
		this.tcp = tcp;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one) for UDP and TCP.
	 */
	public static SyslogStandIn start(int port) throws IOException {
		var loopback = InetAddress.getLoopbackAddress();
		var tcp = new ServerSocket();
		tcp.bind(new InetSocketAddress(loopback, port));
		DatagramSocket udp;
		try {
			udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
		} catch (SocketException e) {
			tcp.close();
			throw e;
		}
		var standIn = new SyslogStandIn(udp, tcp);
		standIn.thread("syslog-udp", standIn::receiveUdp);
		standIn.thread("syslog-tcp", standIn::acceptTcp);
		return standIn;
	}

	public int getPort() {
		return tcp.getLocalPort();
	}

	public void stop() throws IOException {
		udp.close();
		tcp.close();
	}

	/** The lines received so far, oldest first. */
	public List<Line> lines() {
		synchronized (lines) {
			return List.copyOf(lines);
		}
	}

	/**
	 * Waits until at least count lines have come, and gives them all.
	 */
	public List<Line> await(int count, Duration timeout) throws InterruptedException, TimeoutException {
		var end = System.nanoTime() + timeout.toNanos();
		synchronized (lines) {
			while (lines.size() < count) {
				var left = end - System.nanoTime();
				if (left <= 0) {
					throw new TimeoutException(lines.size() + " of " + count + " syslog lines came");
				}
				lines.wait(Math.max(1, left / 1_000_000));
			}
			return List.copyOf(lines);
		}
	}

	private void add(String protocol, String text) {
		synchronized (lines) {
			lines.add(new Line(protocol, text));
			lines.notifyAll();
		}
	}

	private void thread(String name, Runnable task) {
		var t = new Thread(task, name + "-" + getPort());
		t.setDaemon(true);
		t.start();
	}

	private void receiveUdp() {
		var buffer = new byte[65535];
		while (!udp.isClosed()) {
			var packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
			} catch (IOException e) {
				return;
			}
			var text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			add("UDP", text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
		}
	}

	private void acceptTcp() {
		while (!tcp.isClosed()) {
			Socket socket;
			try {
				socket = tcp.accept();
			} catch (IOException e) {
				return;
			}
			thread("syslog-tcp-conn", () -> readTcp(socket));
		}
	}

	private void readTcp(Socket socket) {
		try (socket; var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				add("TCP", line);
			}
		} catch (IOException e) {
			// the sender went away
		}
	}
}
