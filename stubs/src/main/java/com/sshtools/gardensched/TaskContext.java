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

	/**
	 * Runs the work on this thread as a task of its own, with a fresh context.
	 */
	public static <T> T runAsTask(java.util.concurrent.Callable<T> work) throws Exception {
		var was = CURRENT.get();
		set(new TaskContext());
		try {
			return work.call();
		} finally {
			set(was);
		}
	}

	public TaskProgress progress() {
		return progress;
	}
}
