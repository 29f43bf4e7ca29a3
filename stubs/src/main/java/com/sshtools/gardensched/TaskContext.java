/*
 * Stand-in for the maker's task scheduling library (gardensched): the task the current thread is
 * running, if any.
 */
package com.sshtools.gardensched;

public final class TaskContext {

	private static final ThreadLocal<TaskContext> CURRENT = new ThreadLocal<>();

	private final TaskProgress progress = new TaskProgress();

	TaskContext() {
	}

	/**
	 * The context of the task this thread runs, else null.
	 */
	public static TaskContext get() {
		return CURRENT.get();
	}

	static void set(TaskContext context) {
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

	public TaskProgress progress() {
		return progress;
	}
}
