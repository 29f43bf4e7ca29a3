package com.elvevik.plugins.automation;

/**
 * How often an automation runs. ONCE, EVERY_DAY, EVERY_MONTH and EVERY_YEAR also depend on a
 * selected date or time.
 */
public enum ExecutionSchedule {

	/**
	 * Never run.
	 */
	NEVER,

	/**
	 * Run once only on the selected date and time
	 */
	ONCE,

	/**
	 * Run every second
	 */
	EVERY_SECOND,
	
	/**
	 * Run every minute
	 */
	EVERY_MINUTES,

	/**
	 * Run every hour
	 */
	EVERY_HOUR,

	/**
	 * Run every day at the selected time
	 */
	EVERY_DAY,
	
	/**
	 * Run every month on the selected day of the month at the selected time
	 */
	EVERY_MONTH,
	
	/**
	 * Run every year on the selected month and day of the month at the selected time
	 */
	EVERY_YEAR;
	
}
