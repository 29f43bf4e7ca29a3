/*
 * Stand-in for the maker's update library (jaul): the updater that runs the installer unattended,
 * in console mode, into the installation directory given.
 */
package com.sshtools.jaul;

import java.nio.file.Path;

public class HybridInstall4JUpdater extends Install4JUpdater {

	public static class HybridInstall4JUpdaterBuilder
			extends AbstractInstall4JUpdaterBuilder<HybridInstall4JUpdaterBuilder, HybridInstall4JUpdater> {

		public HybridInstall4JUpdaterBuilder withUnattended(boolean unattended) {
			this.unattended = unattended;
			return this;
		}

		public HybridInstall4JUpdaterBuilder withInstallDir(Path installDir) {
			this.installDir = installDir;
			return this;
		}

		public HybridInstall4JUpdaterBuilder withConsoleMode() {
			this.consoleMode = true;
			return this;
		}

		@Override
		public HybridInstall4JUpdater build() {
			return new HybridInstall4JUpdater(this);
		}
	}

	private HybridInstall4JUpdater(HybridInstall4JUpdaterBuilder builder) {
		super(builder);
	}
}
