/*
 * Stand-in for the maker's SSH library (com.sshtools.server): a server's session channel, where a
 * shell, a command or a subsystem runs. The SSH listener attaches it to the session's streams and
 * environment, then starts it; exit ends the session with a status.
 */
package com.sshtools.server;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.ssh.ChannelNG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

public abstract class SessionChannelNG extends ChannelNG<SshServerContext> {

	private final Map<String, Object> environment = new ConcurrentHashMap<>();
	private InputStream in;
	private OutputStream out;
	private OutputStream err;
	private IntConsumer onExit;

	protected SessionChannelNG(SshConnection con) {
		super(con);
	}

	public void attach(InputStream in, OutputStream out, OutputStream err, IntConsumer onExit) {
		this.in = in;
		this.out = out;
		this.err = err;
		this.onExit = onExit;
	}

	/**
	 * Starts the shell, or the command where one is given; false where the channel has neither.
	 */
	public boolean start(String command) {
		return command == null ? startShell() : executeCommand(command);
	}

	protected boolean startShell() {
		return false;
	}

	protected boolean executeCommand(String cmd) {
		return false;
	}

	protected boolean startSubsystem(String name) {
		return false;
	}

	public void setEnvironmentVariable(String name, String value) {
		environment.put(name, value);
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

	public void close() {
		exit(0);
	}
}
