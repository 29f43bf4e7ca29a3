/*
 * Stand-in for the maker's SSH library (com.sshtools.client.shell): commands run one after another
 * in a started shell of a session channel. After each command line it sends a line printing a
 * marker and the command's success ($?), so that the end of the command's output is known.
 */
package com.sshtools.client.shell;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ExpectShell {

	public enum OS {
		POWERSHELL
	}

	private static final byte[] CLOSED = new byte[0];
	private static final long TIMEOUT_SECONDS = 120;

	private final SessionChannelNG session;
	private final LinkedBlockingQueue<byte[]> lines = new LinkedBlockingQueue<>();
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	private ShellProcess current;

	public static class ExpectShellBuilder {

		private SessionChannelNG session;

		public static ExpectShellBuilder create() {
			return new ExpectShellBuilder();
		}

		public ExpectShellBuilder withSession(SessionChannelNG session) {
			this.session = session;
			return this;
		}

		/**
		 * The shell's kind (PowerShell's $? gives a command's success).
		 */
		public ExpectShellBuilder withOS(OS os) {
			return this;
		}

		public ExpectShell build() {
			return new ExpectShell(session);
		}
	}

	ExpectShell(SessionChannelNG session) {
		this.session = session;
		session.addEventListener(new ChannelEventListener() {
			@Override
			public void onChannelDataIn(Channel channel, ByteBuffer buffer) {
				received(buffer);
			}

			@Override
			public void onChannelClose(Channel channel) {
				lines.add(CLOSED);
			}
		});
	}

	private synchronized void received(ByteBuffer buffer) {
		while (buffer.hasRemaining()) {
			byte b = buffer.get();
			partial.write(b);
			if (b == '\n') {
				lines.add(partial.toByteArray());
				partial.reset();
			}
		}
	}

	/**
	 * The next line the shell printed, or null where the shell closed or did not answer in time.
	 */
	byte[] nextLine() {
		try {
			var line = lines.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			return line == null || line == CLOSED ? null : line;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Runs the command; its output is read from the process (an earlier command's rest is skipped).
	 */
	public synchronized ShellProcess executeCommand(String command) throws SshException {
		if (current != null) {
			current.waitFor();
		}
		var marker = "[[" + UUID.randomUUID() + "]]";
		try {
			session.sendChannelData((command + "\n" + "echo \"" + marker + "$?\"\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new SshException("The shell is closed", e);
		}
		current = new ShellProcess(this, marker);
		return current;
	}

	/**
	 * Runs the command and gives its output, without the last line's end.
	 */
	public String executeWithOutput(String command) throws SshException {
		var process = executeCommand(command);
		try {
			var text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return text.replaceAll("[\\r\\n]+$", "");
		} catch (IOException e) {
			throw new SshException(e);
		}
	}

	/**
	 * Runs the command and gives 0 where it succeeded, else 1.
	 */
	public int executeWithExitCode(String command) throws SshException {
		var process = executeCommand(command);
		process.waitFor();
		return process.getExitCode();
	}
}
