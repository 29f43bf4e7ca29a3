/*
 * Stand-in for the platform that loads these plug-ins: the scheduler's record of one task (by
 * class), with the state of its last run.
 */
package com.elvevik.api.scheduler;

import java.util.Date;

public class SchedulerTask {

	public enum SchedulerTaskStatus {
		IDLE, RUNNING, ERROR
	}

	private final String id;
	private final String cron;
	private volatile SchedulerTaskStatus status = SchedulerTaskStatus.IDLE;
	private volatile Date lastRun;
	private volatile String lastError;
	private volatile java.util.Map<String, String> attributes = java.util.Map.of();

	SchedulerTask(String id, String cron) {
		this.id = id;
		this.cron = cron;
	}

	public String getId() {
		return id;
	}

	/**
	 * Null for a task that is only run now.
	 */
	public String getCron() {
		return cron;
	}

	public SchedulerTaskStatus getStatus() {
		return status;
	}

	void setStatus(SchedulerTaskStatus status) {
		this.status = status;
	}

	public Date getLastRun() {
		return lastRun;
	}

	void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public String getLastError() {
		return lastError;
	}

	void setLastError(String lastError) {
		this.lastError = lastError;
	}

	/**
	 * The values the task was scheduled with.
	 */
	public java.util.Map<String, String> getAttributesAsMap() {
		return attributes;
	}

	void setAttributes(java.util.Map<String, String> attributes) {
		this.attributes = java.util.Map.copyOf(attributes);
	}
}
