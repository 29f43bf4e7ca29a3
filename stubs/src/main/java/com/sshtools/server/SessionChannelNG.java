/*
 * Stand-in for the maker's SSH library (com.sshtools.server): a server's session channel, where a
 * shell, a command or a subsystem runs. The SSH listener attaches it to the session's streams and
 * environment, asks for the pseudo terminal, then starts it; exit ends the session with a status.
 * A channel that consumes its data itself (autoconsume, or a subsystem) is handed what the client
 * sends through its event listeners. MINA keeps the windows.
 */
package com.sshtools.server;

import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.synergy.ssh.ChannelNG;
import com.sshtools.synergy.ssh.TerminalModes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

public abstract class SessionChannelNG extends ChannelNG<SshServerContext> implements Channel {

	private static final UnsignedInteger32 WINDOW = new UnsignedInteger32(Integer.MAX_VALUE);

	private final Map<String, Object> environment = new ConcurrentHashMap<>();
	private final List<ChannelEventListener> listeners = new CopyOnWriteArrayList<>();
	private InputStream in;
	private OutputStream out;
	private OutputStream err;
	private IntConsumer onExit;
	private boolean autoconsume;
	private volatile boolean closed;

	protected SessionChannelNG(SshConnection con) {
		super(con);
	}

	protected SessionChannelNG(SshConnection con, boolean autoconsume) {
		super(con);
		this.autoconsume = autoconsume;
	}

	public void attach(InputStream in, OutputStream out, OutputStream err, IntConsumer onExit) {
		this.in = in;
		this.out = out;
		this.err = err;
		this.onExit = onExit;
	}

	public void addEventListener(ChannelEventListener listener) {
		listeners.add(listener);
	}

	protected void setAutoconsume(boolean autoconsume) {
		this.autoconsume = autoconsume;
	}

	/**
	 * Starts the shell, or the command where one is given; false where the channel has neither.
	 */
	public boolean start(String command) {
		var started = command == null ? startShell() : executeCommand(command);
		if (started && autoconsume) {
			consume();
		}
		return started;
	}

	/**
	 * Starts the subsystem and hands what the client sends to the listeners.
	 */
	public boolean subsystem(String name) {
		var started = startSubsystem(name);
		if (started) {
			consume();
		}
		return started;
	}

	private void consume() {
		var pump = new Thread(() -> {
			var buf = new byte[32768];
			try {
				int r;
				while ((r = in.read(buf)) != -1) {
					var data = ByteBuffer.wrap(buf, 0, r);
					for (var l : listeners) {
						l.onChannelDataIn(this, data.duplicate());
					}
				}
			} catch (IOException e) {
				// the client has gone
			}
			onRemoteEOF();
			listeners.forEach(l -> l.onChannelEOF(this));
		}, "ssh-channel-in");
		pump.setDaemon(true);
		pump.start();
	}

	protected boolean startShell() {
		return false;
	}

	protected boolean executeCommand(String cmd) {
		return executeCommand(cmd.split(" "));
	}

	protected boolean executeCommand(String[] args) {
		return false;
	}

	protected boolean startSubsystem(String name) {
		return false;
	}

	/**
	 * Asked for by the client before the shell or command starts.
	 */
	protected boolean allocatePseudoTerminal(String term, int cols, int rows, int width, int height, TerminalModes modes) {
		return true;
	}

	/**
	 * The client asks for a pseudo terminal (the listener calls this).
	 */
	public boolean requestPseudoTerminal(String term, int cols, int rows, TerminalModes modes) {
		return allocatePseudoTerminal(term, cols, rows, 0, 0, modes);
	}

	protected void changeWindowDimensions(int cols, int rows, int width, int height) {
	}

	protected void processSignal(String signal) {
	}

	/**
	 * The window size changed (the listener calls this).
	 */
	public void windowChanged(int cols, int rows) {
		changeWindowDimensions(cols, rows, 0, 0);
	}

	/**
	 * A signal came (the listener calls this).
	 */
	public void signal(String signal) {
		processSignal(signal);
	}

	public boolean setEnvironmentVariable(String name, String value) {
		environment.put(name, value);
		return true;
	}

	public Map<String, Object> getEnvironment() {
		return environment;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public OutputStream getErrorStream() {
		return err;
	}

	public void sendChannelDataAndBlock(ByteBuffer data) throws IOException {
		sendChannelDataAndBlock(data, 0, null);
	}

	/**
	 * Sends the data to the client: type 0 as data, 1 as extended data (errors).
	 */
	public void sendChannelDataAndBlock(ByteBuffer data, int type, Runnable done) throws IOException {
		var bytes = new byte[data.remaining()];
		data.get(bytes);
		var stream = type == 0 ? out : err;
		stream.write(bytes);
		stream.flush();
		if (done != null) {
			done.run();
		}
	}

	public void sendEOF() {
		try {
			out.flush();
		} catch (IOException e) {
			// the client has gone
		}
		onLocalEOF();
	}

	protected void onRemoteEOF() {
	}

	protected void onLocalEOF() {
	}

	protected void onChannelClosed() {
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

	protected void sendWindowAdjust() {
		// MINA adjusts the window itself
	}

	protected void evaluateWindowSpace() {
		// MINA adjusts the window itself
	}

	/**
	 * Ends the channel with the exit status.
	 */
	public void exit(int status) {
		try {
			out.flush();
			err.flush();
		} catch (IOException e) {
			// the peer has gone
		}
		if (onExit != null) {
			var done = onExit;
			onExit = null;
			done.accept(status);
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			exit(0);
			onChannelClosed();
			listeners.forEach(l -> l.onChannelClose(this));
		}
	}
}
