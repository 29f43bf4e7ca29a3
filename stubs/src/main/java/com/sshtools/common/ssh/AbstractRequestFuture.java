/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): a request's outcome, completed once
 * by done.
 */
package com.sshtools.common.ssh;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AbstractRequestFuture implements RequestFuture {

	private final CountDownLatch latch = new CountDownLatch(1);
	private volatile boolean success;

	public synchronized void done(boolean success) {
		if (latch.getCount() > 0) {
			this.success = success;
			latch.countDown();
		}
	}

	@Override
	public RequestFuture waitFor(long timeout) {
		try {
			latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return this;
	}

	@Override
	public boolean isDone() {
		return latch.getCount() == 0;
	}

	@Override
	public boolean isSuccess() {
		return isDone() && success;
	}
}
