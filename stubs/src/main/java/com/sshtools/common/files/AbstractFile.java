/*
 * Stand-in for the maker's SSH library (com.sshtools.common.files): a file or folder of a file
 * factory, as the SFTP server and the file schemes use it. Paths are '/' separated.
 */
package com.sshtools.common.files;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.MultipartTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface AbstractFile {

	String getName();

	String getAbsolutePath() throws IOException, PermissionDeniedException;

	boolean exists() throws IOException, PermissionDeniedException;

	boolean isFile() throws IOException, PermissionDeniedException;

	boolean isDirectory() throws IOException, PermissionDeniedException;

	long length() throws IOException, PermissionDeniedException;

	long lastModified() throws IOException, PermissionDeniedException;

	List<AbstractFile> getChildren() throws IOException, PermissionDeniedException;

	/**
	 * The file at the path, relative to this one where it does not start with '/'.
	 */
	AbstractFile resolveFile(String path) throws IOException, PermissionDeniedException;

	boolean createFolder() throws IOException, PermissionDeniedException;

	boolean delete(boolean recursive) throws IOException, PermissionDeniedException;

	void truncate() throws IOException, PermissionDeniedException;

	InputStream getInputStream() throws IOException, PermissionDeniedException;

	OutputStream getOutputStream() throws IOException, PermissionDeniedException;

	OutputStream getOutputStream(boolean append) throws IOException, PermissionDeniedException;

	/**
	 * Forgets what is known of the file, so that it is read again.
	 */
	void refresh();

	AbstractFileFactory<? extends AbstractFile> getFileFactory();

	/**
	 * Whether an upload may come in parts written apart (startMultipartUpload).
	 */
	default boolean supportsMultipartTransfers() {
		return false;
	}

	default MultipartTransfer startMultipartUpload(AbstractFile targetFile)
			throws IOException, PermissionDeniedException {
		throw new UnsupportedOperationException("No multipart transfers to " + getName());
	}
}
