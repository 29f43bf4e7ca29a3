package com.elvevik.plugins.watchdog;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The scheduler the watchdog's monitors run their checks on, and how their alerts write sizes and
 * durations.
 */
public interface WatchdogService {

	ScheduledExecutorService getScheduler();

	/**
	 * Bytes in binary units with one decimal: 1536 gives "1.5 KiB", 500 gives "500 B".
	 */
	static String toHumanSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		var units = "KMGTPE";
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length() - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %siB", value, units.charAt(unit));
	}

	/**
	 * Hours, minutes and seconds, leaving out those that are zero: 90 minutes gives "1h 30m".
	 */
	static String formatDuration(Duration duration) {
		var parts = new StringBuilder();
		if (duration.toHours() > 0) {
			parts.append(duration.toHours()).append("h ");
		}
		if (duration.toMinutesPart() > 0) {
			parts.append(duration.toMinutesPart()).append("m ");
		}
		if (duration.toSecondsPart() > 0 || parts.length() == 0) {
			parts.append(duration.toSecondsPart()).append("s ");
		}
		return parts.toString().trim();
	}
}
