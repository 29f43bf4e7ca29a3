/*
 * Stand-in for the platform that loads these plug-ins: runs one task of a task type and tells how
 * it is shown (icon, bundle and key of its name).
 */
package com.elvevik.api.tasks;

public interface TaskImpl<T extends Task> {

	String getResourceKey();

	String getBundle();

	String getIcon();

	String getIconGroup();

	/**
	 * Runs the task (its parameters already filled in) as part of the execution of that id.
	 */
	TaskResult executeTask(Task task, String executionId) throws Exception;
}
