/*
 * Stand-in for the maker's update library (jaul): the update service of a program that cannot be
 * updated: it finds nothing and installs nothing.
 */
package com.sshtools.jaul;

import java.io.IOException;

public class NoUpdateService implements UpdateService {

	public NoUpdateService(UpdateableAppContext context) {
	}

	@Override
	public void addDownloadListener(DownloadListener listener) {
	}

	@Override
	public void removeDownloadListener(DownloadListener listener) {
	}

	@Override
	public void checkForUpdate() {
	}

	@Override
	public void timedCheck() {
	}

	@Override
	public String getAvailableVersion() {
		return null;
	}

	@Override
	public boolean isNeedsUpdating() {
		return false;
	}

	@Override
	public boolean isUpdatesEnabled() {
		return false;
	}

	@Override
	public boolean isUpdating() {
		return false;
	}

	@Override
	public void update() throws IOException {
		throw new IOException("This program cannot be updated.");
	}

	@Override
	public void deferUpdate() {
	}
}
