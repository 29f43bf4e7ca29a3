/*
 * Stand-in for the platform that loads these plug-ins: what scheduled and tenant tasks share, their
 * work and where they may run (in a cluster); a scheduled task's own scope comes before this one,
 * so one class can be both.
 */
package com.elvevik.api.scheduler;

public interface ScopedTask {

	/**
	 * The task's work; tasks written against the older form give it as run().
	 */
	default void execute() throws Exception {
		run();
	}

	default void run() throws Exception {
		throw new UnsupportedOperationException(getClass().getName() + " has no work");
	}

	default TaskScope getScope() {
		return TaskScope.GLOBAL;
	}
}
