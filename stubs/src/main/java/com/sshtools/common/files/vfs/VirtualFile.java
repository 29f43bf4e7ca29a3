/*
 * Stand-in for the maker's SSH library (com.sshtools.common.files.vfs): a folder of a virtual file
 * system that lies above its mounts ("/" and the folders on the way to a mount). It lists the next
 * folders on the way and holds no files; a path on no such way does not exist.
 */
package com.sshtools.common.files.vfs;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class VirtualFile implements AbstractFile {

	private final VirtualFileFactory factory;
	private final String path;

	VirtualFile(VirtualFileFactory factory, String path) {
		this.factory = factory;
		this.path = path;
	}

	private String below() {
		return path.equals("/") ? "/" : path + "/";
	}

	@Override
	public String getName() {
		return FileUtils.lastPathElement(path);
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public boolean exists() {
		return path.equals("/") || factory.getMounts().stream().anyMatch(m -> m.getMount().startsWith(below()));
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return exists();
	}

	@Override
	public long length() {
		return 0;
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public List<AbstractFile> getChildren() {
		var names = new LinkedHashSet<String>();
		for (var mount : factory.getMounts()) {
			if (mount.getMount().startsWith(below())) {
				names.add(mount.getMount().substring(below().length()).split("/")[0]);
			}
		}
		var children = new ArrayList<AbstractFile>();
		names.stream().sorted().forEach(n -> children.add(new VirtualFile(factory, below() + n)));
		return children;
	}

	@Override
	public AbstractFile resolveFile(String child) throws IOException, PermissionDeniedException {
		return factory.getFile(child.startsWith("/") ? child : below() + child);
	}

	@Override
	public boolean createFolder() throws PermissionDeniedException {
		if (exists()) {
			return false;
		}
		throw new PermissionDeniedException("Folders are made only inside a mount, not at " + path);
	}

	@Override
	public boolean delete(boolean recursive) throws PermissionDeniedException {
		throw new PermissionDeniedException(path + " is a virtual folder");
	}

	@Override
	public void truncate() throws PermissionDeniedException {
		throw new PermissionDeniedException(path + " is a virtual folder");
	}

	@Override
	public InputStream getInputStream() throws IOException {
		throw new IOException(path + " is a folder");
	}

	@Override
	public OutputStream getOutputStream() throws PermissionDeniedException {
		throw new PermissionDeniedException("Files are kept only inside a mount, not at " + path);
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws PermissionDeniedException {
		return getOutputStream();
	}

	@Override
	public void refresh() {
	}

	@Override
	public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
		return factory;
	}
}
