/*
 * Stand-in for the maker's update library (jaul): what an update service asks of the program it
 * updates.
 */
package com.sshtools.jaul;

public interface UpdateableAppContext {

	String getVersion();

	Phase getPhase();

	boolean isAutomaticUpdates();

	/**
	 * The time before which no timed check runs; 0 while timed checks are off.
	 */
	long getUpdatesDeferredUntil();

	void setUpdatesDeferredUntil(long timeMs);
}
