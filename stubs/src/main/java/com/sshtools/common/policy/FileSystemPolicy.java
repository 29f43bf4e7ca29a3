/*
 * Stand-in for the maker's SSH library (com.sshtools.common.policy): the file system policy of a
 * context; where it has a file factory, the server offers SFTP over the files it gives.
 */
package com.sshtools.common.policy;

public class FileSystemPolicy {

	private FileFactory fileFactory;

	public FileFactory getFileFactory() {
		return fileFactory;
	}

	public void setFileFactory(FileFactory fileFactory) {
		this.fileFactory = fileFactory;
	}
}
