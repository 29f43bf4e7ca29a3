/*
 * Stand-in for the maker's task scheduling library (gardensched): how far a running task has come.
 */
package com.sshtools.gardensched;

public class TaskProgress {

	private volatile long total;
	private volatile long value;
	private volatile String message;

	public void start(long total) {
		this.total = total;
		this.value = 0;
	}

	public void progress(long value) {
		this.value = value;
	}

	public void message(String message) {
		this.message = message;
	}

	/**
	 * The message of the bundle's key, with its arguments.
	 */
	public void message(String bundle, String key, String... args) {
		this.message = com.elvevik.api.app.App.bean(com.elvevik.api.i18n.I18nService.class).format(bundle,
				java.util.Locale.getDefault(), key, (Object[]) args);
	}

	public long total() {
		return total;
	}

	public long value() {
		return value;
	}

	public String message() {
		return message;
	}
}
