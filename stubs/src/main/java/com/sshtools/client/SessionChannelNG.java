/*
 * Stand-in for the maker's SSH library (com.sshtools.client): a client's session channel, here a
 * shell with an optional pseudo terminal, by Apache MINA SSHD. What the server sends reaches the
 * event listeners; sendChannelData sends to the server.
 */
package com.sshtools.client;

import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.client.channel.ChannelShell;

public class SessionChannelNG implements Channel {

	private final SshConnection con;
	private final List<ChannelEventListener> listeners = new CopyOnWriteArrayList<>();
	private String terminalType;
	private int columns = 80;
	private int rows = 24;
	private ChannelShell shell;

	public SessionChannelNG(SshConnection con) {
		this.con = con;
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

	/**
	 * Opens the channel and starts the shell.
	 */
	public void startShell() throws SshException {
		try {
			shell = ((ClientConnection) con).getSession().createShellChannel();
			shell.setUsePty(terminalType != null);
			if (terminalType != null) {
				shell.setPtyType(terminalType);
				shell.setPtyColumns(columns);
				shell.setPtyLines(rows);
			}
			shell.setOut(new Relay(0));
			shell.setErr(new Relay(1));
			shell.addChannelListener(new org.apache.sshd.common.channel.ChannelListener() {
				@Override
				public void channelClosed(org.apache.sshd.common.channel.Channel channel, Throwable reason) {
					listeners.forEach(l -> l.onChannelClose(SessionChannelNG.this));
				}
			});
			shell.open().verify(Duration.ofSeconds(30));
			listeners.forEach(l -> l.onChannelOpen(this));
		} catch (IOException e) {
			throw new SshException(e);
		}
	}

	/**
	 * Changes the pseudo terminal's size.
	 */
	public void changeTerminalDimensions(int columns, int rows) throws IOException {
		this.columns = columns;
		this.rows = rows;
		if (shell != null) {
			shell.sendWindowChange(columns, rows);
		}
	}

	public void sendChannelData(byte[] data) throws IOException {
		var in = shell.getInvertedIn();
		in.write(data);
		in.flush();
	}

	@Override
	public boolean isClosed() {
		return shell == null || shell.isClosed();
	}

	@Override
	public void close() {
		if (shell != null) {
			shell.close(false);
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
