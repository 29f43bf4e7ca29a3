/*
 * Stand-in for the maker's update library (jaul): where the library's messages go.
 */
package com.sshtools.jaul;

public final class Logging {

	public interface Logger {

		void info(String msg);

		void debug(String msg);

		void warning(String msg);

		void error(String msg);

		boolean isDebug();
	}

	private static Logger logger = new Logger() {

		@Override
		public void info(String msg) {
			System.err.println(msg);
		}

		@Override
		public void debug(String msg) {
		}

		@Override
		public void warning(String msg) {
			System.err.println(msg);
		}

		@Override
		public void error(String msg) {
			System.err.println(msg);
		}

		@Override
		public boolean isDebug() {
			return false;
		}
	};

	private Logging() {
	}

	public static void setLogger(Logger logger) {
		Logging.logger = logger;
	}

	static void info(String msg) {
		logger.info(msg);
	}

	static void warning(String msg) {
		logger.warning(msg);
	}
}
