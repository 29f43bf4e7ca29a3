/*
 * Stand-in for the maker's virtual file system library (com.sshtools.common.files.vfs): the file
 * system at a URI (e.g. ram:///user).
 */
package com.sshtools.common.files.vfs;

import com.sshtools.common.files.AbstractFileFactory;

public class VFSFileFactory implements AbstractFileFactory<Object> {

	private final String uri;

	public VFSFileFactory(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
