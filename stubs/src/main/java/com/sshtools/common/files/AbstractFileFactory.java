/*
 * Stand-in for the maker's SSH library (com.sshtools.common.files): gives the files of one file
 * system by path.
 */
package com.sshtools.common.files;

import com.sshtools.common.events.Event;
import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.IOException;

public interface AbstractFileFactory<T extends AbstractFile> {

	T getFile(String path) throws PermissionDeniedException, IOException;

	/**
	 * Adds what the factory knows to an event of one of its files.
	 */
	default Event populateEvent(Event evt) {
		return evt;
	}

	/**
	 * The folder a session starts in.
	 */
	default T getDefaultPath() throws PermissionDeniedException, IOException {
		return getFile("");
	}
}
