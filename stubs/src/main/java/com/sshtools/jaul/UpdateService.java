/*
 * Stand-in for the maker's update library (jaul): checks for, downloads and installs a newer
 * version of the program.
 */
package com.sshtools.jaul;

import java.io.IOException;
import java.io.Serializable;

public interface UpdateService {

	interface DownloadListener {

		void downloadEvent(DownloadEvent event);
	}

	/**
	 * A step of a download: its start (value: the size), progress (value: the bytes so far) and
	 * end (value: the size), with a message and the file it concerns.
	 */
	final class DownloadEvent implements Serializable {

		private static final long serialVersionUID = 1L;

		public enum Type {
			START, PROGRESS, END
		}

		private final Type type;
		private final long value;
		private final String message;
		private final String file;

		public DownloadEvent(Type type, long value, String message, String file) {
			this.type = type;
			this.value = value;
			this.message = message;
			this.file = file;
		}

		public Type getType() {
			return type;
		}

		public long getValue() {
			return value;
		}

		public String getMessage() {
			return message;
		}

		public String getFile() {
			return file;
		}
	}

	void addDownloadListener(DownloadListener listener);

	void removeDownloadListener(DownloadListener listener);

	/**
	 * Asks the update address for a newer version; afterwards getAvailableVersion tells it.
	 */
	void checkForUpdate() throws IOException;

	/**
	 * The check run on a timer: as checkForUpdate while checks are due, updating at once where
	 * updates are automatic; then the next one is scheduled.
	 */
	void timedCheck();

	/**
	 * The newer version found by the last check, else null.
	 */
	String getAvailableVersion();

	boolean isNeedsUpdating();

	boolean isUpdatesEnabled();

	boolean isUpdating();

	/**
	 * Downloads the newer version and hands it to the installer.
	 */
	void update() throws IOException;

	/**
	 * Puts timed checks off for a day.
	 */
	void deferUpdate();
}
