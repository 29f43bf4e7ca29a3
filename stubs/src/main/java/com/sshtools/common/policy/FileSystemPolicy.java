/*
 * Stand-in for the maker's SSH library (com.sshtools.common.policy): the file system settings of a
 * server context.
 */
package com.sshtools.common.policy;

public class FileSystemPolicy {

	private FileFactory fileFactory;

	public void setFileFactory(FileFactory fileFactory) {
		this.fileFactory = fileFactory;
	}

	public FileFactory getFileFactory() {
		return fileFactory;
	}
}
