/*
 * Stand-in for the platform that loads these plug-ins: a job the scheduler runs on the cron of its
 * @ScheduledTaskConfig, or at once through SchedulerService.runNow.
 */
package com.elvevik.api.scheduler;

import java.io.Serializable;

public interface ScheduledTask extends Serializable {

	void execute() throws Exception;

	/**
	 * Runs for the system tenant only; otherwise a scheduled run visits every tenant.
	 */
	default boolean isSystemOnly() {
		var config = getClass().getAnnotation(ScheduledTaskConfig.class);
		return config != null && config.systemOnly();
	}
}
