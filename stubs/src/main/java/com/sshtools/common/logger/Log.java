/*
 * Stand-in for the maker's logging library (com.sshtools.common.logger): hands on to slf4j.
 */
package com.sshtools.common.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

	private static final Logger log = LoggerFactory.getLogger("com.sshtools");

	public static boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public static void debug(String msg, Object... args) {
		log.debug(msg, args);
	}

	public static void info(String message) {
		log.info(message);
	}

	public static void error(String msg, Throwable e) {
		log.error(msg, e);
	}
}
