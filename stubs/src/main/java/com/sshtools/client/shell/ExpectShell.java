/*
 * Stand-in for the maker's SSH library (com.sshtools.client.shell): commands run one after another
 * in a started shell of a session channel. After each command line it sends a line printing a
 * marker and the command's success ($?), so that the end of the command's output is known. A
 * sudo password set is written after a command run with sudo (sudo reading it from its input);
 * su and sudo run with the password given; su gives the shell as that user, exit leaves it.
 */
package com.sshtools.client.shell;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.tasks.ShellTask;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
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
	private final LinkedBlockingQueue<byte[]> lines;
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	private ShellProcess current;
	private Optional<String> sudoPassword = Optional.empty();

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
		 * The shell of a started shell task.
		 */
		public ExpectShellBuilder withTask(ShellTask task) {
			return withSession(task.getSession());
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

	/**
	 * A shell started within the parent's (by su): the same channel and output.
	 */
	private ExpectShell(ExpectShell parent) {
		this.session = parent.session;
		this.lines = parent.lines;
	}

	ExpectShell(SessionChannelNG session) {
		this.session = session;
		this.lines = new LinkedBlockingQueue<>();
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
	public ShellProcess executeCommand(String command) throws SshException {
		if (command.startsWith("sudo ") && sudoPassword.isPresent()) {
			return run("sudo -S -p '' " + command.substring(5), sudoPassword.get());
		}
		return run(command, null);
	}

	/**
	 * Runs the command (whether the output is consumed first makes no difference here).
	 */
	public ShellProcess executeCommand(String command, boolean consume) throws SshException {
		return executeCommand(command);
	}

	/**
	 * Runs the command line, then writes the input line (where given) for it to read.
	 */
	private synchronized ShellProcess run(String command, String input) throws SshException {
		if (current != null) {
			current.waitFor();
		}
		var marker = "[[" + UUID.randomUUID() + "]]";
		try {
			session.sendChannelData((command + "\n" + (input == null ? "" : input + "\n") + "echo \"" + marker + "$?\"\n")
					.getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new SshException("The shell is closed", e);
		}
		current = new ShellProcess(this, marker, session);
		return current;
	}

	/**
	 * The password written for commands run with sudo.
	 */
	public void setSudoPassword(Optional<String> sudoPassword) {
		this.sudoPassword = sudoPassword;
	}

	/**
	 * Runs the command with sudo, which reads the password from its input.
	 */
	public ShellProcess sudo(String command, String password) throws SshException {
		return run("sudo -S -p '' " + command, password);
	}

	/**
	 * Becomes another user by the su command (blank: "su -") with the password; the shell returned
	 * runs as that user until its exit.
	 */
	public synchronized ExpectShell su(String suCommand, String password) throws SshException {
		if (current != null) {
			current.waitFor();
		}
		try {
			session.sendChannelData(((suCommand == null || suCommand.isBlank() ? "su -" : suCommand) + "\n"
					+ (password == null ? "" : password + "\n")).getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new SshException("The shell is closed", e);
		}
		return new ExpectShell(this);
	}

	/**
	 * Leaves this shell.
	 */
	public synchronized void exit() throws SshException {
		if (current != null) {
			current.waitFor();
		}
		try {
			session.sendChannelData("exit\n".getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new SshException("The shell is closed", e);
		}
	}

	/**
	 * Closes the shell's channel.
	 */
	public void close() throws IOException, SshException {
		session.close();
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
