/*
 * Stand-in for the maker's update library (jaul): what the update services share: the state of
 * the last check, the download listeners and the timed check, each run scheduling the next.
 */
package com.sshtools.jaul;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.function.LongFunction;

abstract class AbstractUpdateService implements UpdateService {

	/**
	 * The work of one updater: the newer version offered (else null), and its installation.
	 */
	interface Updater {

		String check() throws IOException;

		void update(DownloadListener listener) throws IOException;
	}

	static final long CHECK_INTERVAL = Duration.ofDays(1).toMillis();

	/**
	 * A check due within this time runs now: the program reports "no deferral" as one minute ahead.
	 */
	static final long DUE = Duration.ofMinutes(1).toMillis();

	protected final UpdateableAppContext context;
	private final LongFunction<ScheduledFuture<?>> scheduler;
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
	private volatile String availableVersion;
	private volatile boolean updating;
	private ScheduledFuture<?> nextCheck;

	AbstractUpdateService(UpdateableAppContext context, LongFunction<ScheduledFuture<?>> scheduler) {
		this.context = context;
		this.scheduler = scheduler;
		var until = context.getUpdatesDeferredUntil();
		if (until != 0) {
			schedule(until - System.currentTimeMillis());
		}
	}

	protected abstract Updater updater() throws IOException;

	@Override
	public void addDownloadListener(DownloadListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDownloadListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void checkForUpdate() throws IOException {
		availableVersion = null;
		availableVersion = updater().check();
		Logging.info(availableVersion == null ? "No newer version than " + context.getVersion() + "."
				: "Version " + availableVersion + " is available.");
	}

	@Override
	public void timedCheck() {
		var until = context.getUpdatesDeferredUntil();
		if (until == 0) {
			return;
		}
		var wait = until - System.currentTimeMillis();
		if (wait > DUE) {
			schedule(wait);
			return;
		}
		try {
			checkForUpdate();
			if (isNeedsUpdating() && context.isAutomaticUpdates()) {
				update();
			}
		} catch (IOException | RuntimeException e) {
			Logging.warning("Timed update check failed. " + e.getMessage());
		} finally {
			schedule(CHECK_INTERVAL);
		}
	}

	@Override
	public String getAvailableVersion() {
		return availableVersion;
	}

	@Override
	public boolean isNeedsUpdating() {
		return availableVersion != null;
	}

	@Override
	public boolean isUpdatesEnabled() {
		return true;
	}

	@Override
	public boolean isUpdating() {
		return updating;
	}

	@Override
	public void update() throws IOException {
		synchronized (this) {
			if (updating) {
				throw new IOException("Already updating.");
			}
			updating = true;
		}
		try {
			updater().update(event -> listeners.forEach(l -> l.downloadEvent(event)));
		} finally {
			updating = false;
		}
	}

	@Override
	public void deferUpdate() {
		context.setUpdatesDeferredUntil(System.currentTimeMillis() + CHECK_INTERVAL);
	}

	private synchronized void schedule(long delay) {
		if (scheduler == null) {
			return;
		}
		if (nextCheck != null) {
			nextCheck.cancel(false);
		}
		nextCheck = scheduler.apply(Math.max(0, delay));
	}
}
