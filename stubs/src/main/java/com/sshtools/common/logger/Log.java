/*
 * Stand-in for the maker's SSH library (com.sshtools.common.logger): its log, written through
 * slf4j.
 */
package com.sshtools.common.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

	private static final Logger log = LoggerFactory.getLogger("com.sshtools");

	public static void info(String message) {
		log.info(message);
	}
}
