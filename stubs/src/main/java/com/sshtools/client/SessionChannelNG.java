/*
 * Stand-in for the maker's SSH library (com.sshtools.client): a client's session channel, by Apache
 * MINA SSHD. The pseudo terminal and environment asked for are sent when the channel starts a shell,
 * a command or a subsystem. What the server sends reaches the event listeners (then end of data and
 * close, when the channel closes); sendChannelData sends to the server. MINA keeps the windows.
 * A channel of another type (proxy-session@...) opens with that type and createChannel()'s data.
 */
package com.sshtools.client;

import com.sshtools.common.ssh.AbstractRequestFuture;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.RequestFuture;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.synergy.ssh.TerminalModes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelSession;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ChannelSubsystem;
import org.apache.sshd.client.channel.PtyCapableChannelSession;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.io.IoWriteFuture;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.util.buffer.Buffer;

public class SessionChannelNG implements Channel {

	private static final UnsignedInteger32 WINDOW = new UnsignedInteger32(Integer.MAX_VALUE);

	private final SshConnection con;
	private final String channelType;
	private final List<ChannelEventListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, String> environment = new LinkedHashMap<>();
	private String terminalType;
	private int columns = 80;
	private int rows = 24;
	private ChannelSession channel;

	public SessionChannelNG(SshConnection con) {
		this("session", con, true);
	}

	protected SessionChannelNG(String channelType, SshConnection con, boolean autoConsume) {
		this.channelType = channelType;
		this.con = con;
	}

	/**
	 * The data a channel of another type than "session" is opened with.
	 */
	protected byte[] createChannel() throws IOException {
		return new byte[0];
	}

	private final AbstractRequestFuture openFuture = new AbstractRequestFuture();
	private final AbstractRequestFuture closeFuture = new AbstractRequestFuture();

	/**
	 * Done once the channel closed.
	 */
	public RequestFuture getCloseFuture() {
		return closeFuture;
	}

	/**
	 * Done once the connection opened the channel.
	 */
	public RequestFuture getOpenFuture() {
		return openFuture;
	}

	/**
	 * The connection opened the channel.
	 */
	public void opened() {
		openFuture.done(true);
	}

	@Override
	public SshConnection getConnection() {
		return con;
	}

	public void addEventListener(ChannelEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Asks for a pseudo terminal of the type and size when the shell starts.
	 */
	public void allocatePseudoTerminal(String type, int columns, int rows) {
		this.terminalType = type;
		this.columns = columns;
		this.rows = rows;
	}

	public RequestFuture allocatePseudoTerminal(String type, int columns, int rows, int width, int height, TerminalModes modes) {
		allocatePseudoTerminal(type, columns, rows);
		return done(true);
	}

	public RequestFuture setEnvironmentVariable(String name, String value) {
		environment.put(name, value);
		return done(true);
	}

	/**
	 * Opens the channel and starts the shell.
	 */
	public RequestFuture startShell() {
		return start(() -> typed(new ChannelShell(null, Map.of()) {
			@Override
			public String getChannelType() {
				return channelType;
			}

			@Override
			public IoWriteFuture writePacket(Buffer buffer) throws IOException {
				return super.writePacket(withOpenData(buffer));
			}
		}));
	}

	public RequestFuture executeCommand(String command) {
		return start(() -> typed(new ChannelExec(command, null, Map.of()) {
			@Override
			public String getChannelType() {
				return channelType;
			}

			@Override
			public IoWriteFuture writePacket(Buffer buffer) throws IOException {
				return super.writePacket(withOpenData(buffer));
			}
		}));
	}

	public RequestFuture startSubsystem(String name) {
		return start(() -> typed(new ChannelSubsystem(name) {
			@Override
			public String getChannelType() {
				return channelType;
			}

			@Override
			public IoWriteFuture writePacket(Buffer buffer) throws IOException {
				return super.writePacket(withOpenData(buffer));
			}
		}));
	}

	/**
	 * Registers the channel with the connection; as MINA opens channels, with the type this one
	 * was made with (a "session" or e.g. a proxy-session@ channel).
	 */
	private ChannelSession typed(ChannelSession channel) throws IOException {
		session().getService(ConnectionService.class).registerChannel(channel);
		return channel;
	}

	/**
	 * The channel open message of a type other than "session" carries createChannel()'s data.
	 */
	private Buffer withOpenData(Buffer buffer) throws IOException {
		if (!"session".equals(channelType) && buffer.array()[buffer.rpos()] == SshConstants.SSH_MSG_CHANNEL_OPEN) {
			buffer.putRawBytes(createChannel());
		}
		return buffer;
	}

	private org.apache.sshd.client.session.ClientSession session() {
		return sessionOf(con);
	}

	/**
	 * The MINA client session of a connection where this side is the client.
	 */
	public static org.apache.sshd.client.session.ClientSession sessionOf(SshConnection con) {
		if (con instanceof ClientConnection c) {
			return c.getSession();
		}
		if (con instanceof com.sshtools.server.callback.CallbackConnection c) {
			return c.getSession();
		}
		throw new IllegalArgumentException("Not a client connection: " + con);
	}

	private interface Opener {
		ChannelSession open() throws IOException;
	}

	private RequestFuture start(Opener opener) {
		var future = new AbstractRequestFuture();
		try {
			channel = opener.open();
			if (channel instanceof PtyCapableChannelSession pty) {
				pty.setUsePty(terminalType != null);
				if (terminalType != null) {
					pty.setPtyType(terminalType);
					pty.setPtyColumns(columns);
					pty.setPtyLines(rows);
				}
				environment.forEach(pty::setEnv);
			}
			channel.setOut(new Relay(0));
			channel.setErr(new Relay(1));
			channel.addChannelListener(new org.apache.sshd.common.channel.ChannelListener() {
				@Override
				public void channelClosed(org.apache.sshd.common.channel.Channel c, Throwable reason) {
					listeners.forEach(l -> l.onChannelEOF(SessionChannelNG.this));
					listeners.forEach(l -> l.onChannelClose(SessionChannelNG.this));
					closeFuture.done(true);
				}
			});
			channel.open().verify(Duration.ofSeconds(30));
			listeners.forEach(l -> l.onChannelOpen(this));
			future.done(true);
		} catch (IOException | RuntimeException e) {
			org.slf4j.LoggerFactory.getLogger(SessionChannelNG.class).info("Session channel failed: {}", e.getMessage());
			future.done(false);
			closeFuture.done(false);
		}
		return future;
	}

	private static RequestFuture done(boolean success) {
		var future = new AbstractRequestFuture();
		future.done(success);
		return future;
	}

	/**
	 * Changes the pseudo terminal's size.
	 */
	public void changeTerminalDimensions(int columns, int rows) throws IOException {
		this.columns = columns;
		this.rows = rows;
		if (channel instanceof PtyCapableChannelSession pty) {
			pty.sendWindowChange(columns, rows);
		}
	}

	public void changeTerminalDimensions(int columns, int rows, int width, int height) {
		try {
			changeTerminalDimensions(columns, rows);
		} catch (IOException e) {
			// the channel has gone
		}
	}

	/**
	 * Sends the signal (e.g. INT) to what runs on the channel.
	 */
	public void signal(String signal) {
		if (channel == null) {
			return;
		}
		try {
			var buffer = channel.getSession().createBuffer(SshConstants.SSH_MSG_CHANNEL_REQUEST);
			buffer.putUInt(channel.getRecipient());
			buffer.putString("signal");
			buffer.putBoolean(false);
			buffer.putString(signal);
			channel.writePacket(buffer);
		} catch (IOException e) {
			// the channel has gone
		}
	}

	public void sendChannelData(byte[] data) throws IOException {
		var in = channel.getInvertedIn();
		in.write(data);
		in.flush();
	}

	public void sendChannelDataAndBlock(ByteBuffer data) throws IOException {
		var bytes = new byte[data.remaining()];
		data.get(bytes);
		sendChannelData(bytes);
	}

	public void sendEOF() {
		if (channel != null) {
			try {
				channel.getInvertedIn().close();
			} catch (IOException e) {
				// the channel has gone
			}
		}
	}

	/**
	 * The exit status the command gave, or null.
	 */
	public Integer getExitCode() {
		return channel == null ? null : channel.getExitStatus();
	}

	public UnsignedInteger32 getLocalWindow() {
		return WINDOW;
	}

	public UnsignedInteger32 getMinimumWindowSpace() {
		return new UnsignedInteger32(0);
	}

	public UnsignedInteger32 getMaximumWindowSpace() {
		return WINDOW;
	}

	public void sendWindowAdjust(UnsignedInteger32 count) {
		// MINA adjusts the window itself
	}

	@Override
	public boolean isClosed() {
		return channel == null || channel.isClosed();
	}

	@Override
	public void close() {
		if (channel != null) {
			channel.close(false);
		} else {
			closeFuture.done(true);
		}
	}

	/**
	 * Hands what the server sends to the listeners (stream 0 as data, 1 as extended data).
	 */
	class Relay extends OutputStream {

		private final int stream;

		Relay(int stream) {
			this.stream = stream;
		}

		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			for (var l : listeners) {
				var data = ByteBuffer.wrap(b, off, len).asReadOnlyBuffer();
				if (stream == 0) {
					l.onChannelDataIn(SessionChannelNG.this, data);
				} else {
					l.onChannelExtendedData(SessionChannelNG.this, data, stream);
				}
			}
		}
	}
}
