/*
 * Stand-in for the maker's update library (jaul): the installed applications, each known by its
 * installation directory. The stand-in has no installer's records: its one update address is the
 * system property elvevik.updateUrl (unset: none), in which "${branch}" stands for the branch
 * ("main" where none is chosen) and "${phase}" for the release phase.
 */
package com.sshtools.jaul;

import java.nio.file.Path;
import java.util.Optional;

public class AppRegistry {

	public static final String UPDATE_URL = "elvevik.updateUrl";

	private static final AppRegistry INSTANCE = new AppRegistry();

	public static AppRegistry get() {
		return INSTANCE;
	}

	public App get(Path dir) {
		return new App(dir);
	}

	public static class App {

		private final Path dir;

		App(Path dir) {
			this.dir = dir;
		}

		public Path getDir() {
			return dir;
		}

		public LocalApp asLocalApp() {
			return new LocalApp(Optional.empty());
		}

		/**
		 * The branches the installer offers: without an installer none can be listed.
		 */
		public String[] getBranches() {
			throw new IllegalStateException("No branches can be listed for " + dir + ".");
		}
	}

	public static class LocalApp {

		private final Optional<String> branch;

		LocalApp(Optional<String> branch) {
			this.branch = branch;
		}

		public Optional<String> getBranch() {
			return branch;
		}

		public LocalApp forBranch(Optional<String> branch) {
			return new LocalApp(branch);
		}

		/**
		 * The update descriptor's address with "${phase}" left for the caller.
		 */
		public String getRawDescriptorURL() {
			var url = System.getProperty(UPDATE_URL);
			if (url == null || url.isBlank()) {
				throw new IllegalStateException("No update address is set (" + UPDATE_URL + ").");
			}
			return url.replace("${branch}", branch.orElse("main"));
		}
	}
}
