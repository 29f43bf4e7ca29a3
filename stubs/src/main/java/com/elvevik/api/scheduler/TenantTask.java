/*
 * Stand-in for the platform that loads these plug-ins: a job run once, at once, for the tenant
 * that starts it (SchedulerService.runNow).
 */
package com.elvevik.api.scheduler;

import java.io.Serializable;

public interface TenantTask extends Serializable {

	/**
	 * The task's work; tasks written against the older form give it as run().
	 */
	default void execute() throws Exception {
		run();
	}

	default void run() {
		throw new UnsupportedOperationException(getClass().getName() + " has no work");
	}

	/**
	 * Where the task may run (in a cluster).
	 */
	default TaskScope getScope() {
		return TaskScope.GLOBAL;
	}
}
