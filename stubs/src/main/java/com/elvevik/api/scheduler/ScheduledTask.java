/*
 * Stand-in for the platform that loads these plug-ins: a job the scheduler runs on the cron of its
 * @ScheduledTaskConfig, or at once through SchedulerService.runNow.
 */
package com.elvevik.api.scheduler;

import java.io.Serializable;

public interface ScheduledTask extends Serializable, ScopedTask {

	/**
	 * The cron of its @ScheduledTaskConfig (null where it has none: it is only run on demand).
	 */
	default String cron() {
		var config = getClass().getAnnotation(ScheduledTaskConfig.class);
		return config == null ? null : config.value();
	}

	default boolean isLogging() {
		return false;
	}

	@Override
	default TaskScope getScope() {
		return TaskScope.SYSTEM;
	}

	/**
	 * Runs for the system tenant only; otherwise a scheduled run visits every tenant.
	 */
	default boolean isSystemOnly() {
		var config = getClass().getAnnotation(ScheduledTaskConfig.class);
		return config != null && config.systemOnly();
	}
}
