/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): work done for a connection, on the
 * connection's queue; a failure is logged.
 */
package com.sshtools.common.ssh;

import org.slf4j.LoggerFactory;

public abstract class ConnectionAwareTask implements Runnable {

	protected final SshConnection con;

	public ConnectionAwareTask(SshConnection con) {
		this.con = con;
	}

	protected abstract void doTask() throws Throwable;

	@Override
	public void run() {
		try {
			doTask();
		} catch (Throwable e) {
			LoggerFactory.getLogger(getClass()).error("Task of connection {} failed", con.getUUID(), e);
		}
	}
}
