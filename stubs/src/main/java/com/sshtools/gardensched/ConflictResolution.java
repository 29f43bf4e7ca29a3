/*
 * Stand-in for the maker's task scheduling library (gardensched): what to do with a task started
 * while the same task is running.
 */
package com.sshtools.gardensched;

public enum ConflictResolution {
	IGNORE
}
