/*
 * Stand-in for the maker's update library (jaul): an updater for development that downloads
 * nothing: with withUpdate it offers the running version again, and its update fails unless
 * withoutFail is given, else it ends the program as an installer would.
 */
package com.sshtools.jaul;

import java.io.IOException;

public class DummyUpdater implements AbstractUpdateService.Updater {

	public static class DummyUpdaterBuilder {

		private boolean fail = true;
		private boolean update;
		private Runnable onExit = () -> {
		};

		public DummyUpdaterBuilder withoutFail() {
			fail = false;
			return this;
		}

		public DummyUpdaterBuilder withUpdate() {
			update = true;
			return this;
		}

		public DummyUpdaterBuilder onExit(Runnable onExit) {
			this.onExit = onExit;
			return this;
		}

		DummyUpdater build(UpdateableAppContext context) {
			return new DummyUpdater(this, context);
		}
	}

	private final DummyUpdaterBuilder builder;
	private final UpdateableAppContext context;

	private DummyUpdater(DummyUpdaterBuilder builder, UpdateableAppContext context) {
		this.builder = builder;
		this.context = context;
	}

	@Override
	public String check() {
		return builder.update ? context.getVersion() : null;
	}

	@Override
	public void update(UpdateService.DownloadListener listener) throws IOException {
		if (builder.fail) {
			throw new IOException("The dummy update failed.");
		}
		listener.downloadEvent(new UpdateService.DownloadEvent(UpdateService.DownloadEvent.Type.END, 0, "Dummy update", ""));
		builder.onExit.run();
	}
}
