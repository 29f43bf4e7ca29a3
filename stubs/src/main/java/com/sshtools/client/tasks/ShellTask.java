/*
 * Stand-in for the maker's SSH library (com.sshtools.client.tasks): a task of a connection that
 * opens a session channel (from the given session maker, else a plain one), with a pseudo terminal
 * where asked, starts its shell and hands task and channel to the callback; the channel is closed
 * when the callback returns.
 */
package com.sshtools.client.tasks;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.SshConnection;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellTask implements Runnable {

	static Logger log = LoggerFactory.getLogger(ShellTask.class);

	/**
	 * What runs on the started shell.
	 */
	@FunctionalInterface
	public interface ShellTaskCallback {
		void run(ShellTask task, SessionChannelNG session) throws Exception;
	}

	public static class ShellTaskBuilder {

		private SshConnection connection;
		private Function<SshConnection, SessionChannelNG> sessions = SessionChannelNG::new;
		private ShellTaskCallback callback;
		private boolean pty;
		private String termType = "dumb";

		public static ShellTaskBuilder create() {
			return new ShellTaskBuilder();
		}

		public ShellTaskBuilder withConnection(SshConnection connection) {
			this.connection = connection;
			return this;
		}

		public ShellTaskBuilder withSession(Function<SshConnection, SessionChannelNG> sessions) {
			this.sessions = sessions;
			return this;
		}

		public ShellTaskBuilder withPty(boolean pty) {
			this.pty = pty;
			return this;
		}

		public ShellTaskBuilder withTermType(String termType) {
			this.termType = termType;
			return this;
		}

		public ShellTaskBuilder onTask(ShellTaskCallback callback) {
			this.callback = callback;
			return this;
		}

		public ShellTask build() {
			return new ShellTask(this);
		}
	}

	private final ShellTaskBuilder builder;
	private SessionChannelNG session;

	private ShellTask(ShellTaskBuilder builder) {
		this.builder = builder;
	}

	/**
	 * The session channel the shell runs on (once the task runs).
	 */
	public SessionChannelNG getSession() {
		return session;
	}

	@Override
	public void run() {
		session = builder.sessions.apply(builder.connection);
		if (builder.pty) {
			session.allocatePseudoTerminal(builder.termType, 80, 24);
		}
		builder.connection.openChannel(session);
		try {
			if (!session.startShell().waitFor(30000).isSuccess()) {
				throw new IllegalStateException("The shell did not start");
			}
			builder.callback.run(this, session);
		} catch (Exception e) {
			log.error("Shell task failed", e);
		} finally {
			session.close();
		}
	}
}
