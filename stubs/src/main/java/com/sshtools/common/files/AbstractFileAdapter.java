/*
 * Stand-in for the maker's SSH library (com.sshtools.common.files): a file that hands every call to
 * the file it wraps; subclasses change some.
 */
package com.sshtools.common.files;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.MultipartTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class AbstractFileAdapter implements AbstractFile {

	protected final AbstractFile file;

	protected AbstractFileAdapter(AbstractFile file) {
		this.file = file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getAbsolutePath() throws IOException, PermissionDeniedException {
		return file.getAbsolutePath();
	}

	@Override
	public boolean exists() throws IOException, PermissionDeniedException {
		return file.exists();
	}

	@Override
	public boolean isFile() throws IOException, PermissionDeniedException {
		return file.isFile();
	}

	@Override
	public boolean isDirectory() throws IOException, PermissionDeniedException {
		return file.isDirectory();
	}

	@Override
	public long length() throws IOException, PermissionDeniedException {
		return file.length();
	}

	@Override
	public long lastModified() throws IOException, PermissionDeniedException {
		return file.lastModified();
	}

	@Override
	public List<AbstractFile> getChildren() throws IOException, PermissionDeniedException {
		return file.getChildren();
	}

	@Override
	public AbstractFile resolveFile(String path) throws IOException, PermissionDeniedException {
		return file.resolveFile(path);
	}

	@Override
	public boolean createFolder() throws IOException, PermissionDeniedException {
		return file.createFolder();
	}

	@Override
	public boolean delete(boolean recursive) throws IOException, PermissionDeniedException {
		return file.delete(recursive);
	}

	@Override
	public void truncate() throws IOException, PermissionDeniedException {
		file.truncate();
	}

	@Override
	public InputStream getInputStream() throws IOException, PermissionDeniedException {
		return file.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException, PermissionDeniedException {
		return file.getOutputStream();
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException, PermissionDeniedException {
		return file.getOutputStream(append);
	}

	@Override
	public void refresh() {
		file.refresh();
	}

	@Override
	public boolean supportsMultipartTransfers() {
		return file.supportsMultipartTransfers();
	}

	@Override
	public MultipartTransfer startMultipartUpload(AbstractFile targetFile) throws IOException, PermissionDeniedException {
		return file.startMultipartUpload(targetFile);
	}
}
