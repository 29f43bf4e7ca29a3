/*
 * Stand-in for the maker's SSH library (com.sshtools.common.sftp): an upload of one file in parts
 * that are opened, written and closed apart, started by AbstractFile.startMultipartUpload.
 */
package com.sshtools.common.sftp;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.IOException;
import java.util.Collection;

public interface MultipartTransfer {

	/**
	 * Told once the whole upload has completed.
	 */
	interface MultipartCompletionCallback {

		void multipartCompleted(MultipartTransfer transfer);
	}

	MultipartTransfer onComplete(MultipartCompletionCallback callback);

	Collection<Multipart> getParts();

	String getUploadId();

	String getUuid();

	Multipart getPart(String id);

	OpenFile openPart(Multipart part) throws IOException, PermissionDeniedException;

	void closePart(Multipart part) throws IOException;

	void cancel();

	String getPath();

	boolean getExists();

	AbstractFile getFile();

	boolean isCancelled();

	Long getMinimumPartSize();
}
