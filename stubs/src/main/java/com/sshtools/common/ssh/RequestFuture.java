/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): the outcome of a request, given
 * later.
 */
package com.sshtools.common.ssh;

public interface RequestFuture {

	/**
	 * Waits up to the timeout (milliseconds) for the outcome.
	 */
	RequestFuture waitFor(long timeout);

	boolean isDone();

	boolean isSuccess();

	/**
	 * Waits until the outcome is given.
	 */
	default RequestFuture waitForever() {
		while (!isDone()) {
			waitFor(60000);
		}
		return this;
	}

	default boolean isDoneAndSuccess() {
		return isDone() && isSuccess();
	}
}
