/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): names of task queues; the tasks of
 * one queue run in order.
 */
package com.sshtools.common.ssh;

import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorOperationQueues {

	private static final AtomicInteger next = new AtomicInteger(1000);

	public static Integer generateUniqueQueue(String name) {
		return next.incrementAndGet();
	}
}
