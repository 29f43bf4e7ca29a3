/*
 * Stand-in for the maker's SSH library (com.sshtools.common.sftp): one part of a multipart upload,
 * as the client declares it: the file it goes to, its id, where it starts and how long it is.
 */
package com.sshtools.common.sftp;

import com.sshtools.common.files.AbstractFile;

public class Multipart {

	private final AbstractFile targetFile;
	private final String partIdentifier;
	private final long startPosition;
	private final long length;

	public Multipart(AbstractFile targetFile, String partIdentifier, long startPosition, long length) {
		this.targetFile = targetFile;
		this.partIdentifier = partIdentifier;
		this.startPosition = startPosition;
		this.length = length;
	}

	public AbstractFile getTargetFile() {
		return targetFile;
	}

	public String getPartIdentifier() {
		return partIdentifier;
	}

	public Long getStartPosition() {
		return startPosition;
	}

	public long getLength() {
		return length;
	}
}
