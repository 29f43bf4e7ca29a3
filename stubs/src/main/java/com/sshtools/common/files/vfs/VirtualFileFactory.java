/*
 * Stand-in for the maker's SSH library (com.sshtools.common.files.vfs): a file system made of
 * mounts. A path inside a mount is the file of the mount's factory; "/" and the folders above the
 * mounts are virtual folders listing them.
 */
package com.sshtools.common.files.vfs;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class VirtualFileFactory implements AbstractFileFactory<AbstractFile> {

	private final List<VirtualMountTemplate> mounts;

	/**
	 * Makes the root of each mount that asks for it.
	 */
	public VirtualFileFactory(VirtualMountTemplate... mounts) throws IOException, PermissionDeniedException {
		this.mounts = Arrays.stream(mounts).sorted(Comparator.comparingInt((VirtualMountTemplate m) -> m.getMount().length()).reversed()).toList();
		for (var mount : mounts) {
			if (mount.isCreateMountFolder()) {
				var root = mount.getActualFileFactory().getFile(mount.getRoot());
				if (!root.exists()) {
					root.createFolder();
				}
			}
		}
	}

	List<VirtualMountTemplate> getMounts() {
		return mounts;
	}

	@Override
	public AbstractFile getFile(String path) throws PermissionDeniedException, IOException {
		var normal = normalise(path);
		for (var mount : mounts) {
			if (normal.equals(mount.getMount()) || normal.startsWith(mount.getMount() + "/")) {
				return mount.getActualFileFactory().getFile(mount.getRoot() + normal.substring(mount.getMount().length()));
			}
		}
		return new VirtualFile(this, normal);
	}

	/**
	 * The absolute path with "." and ".." resolved and no trailing '/'.
	 */
	static String normalise(String path) {
		var names = new ArrayDeque<String>();
		for (var name : (path == null ? "" : path).split("/")) {
			if (name.equals("..")) {
				names.pollLast();
			} else if (!name.isEmpty() && !name.equals(".")) {
				names.addLast(name);
			}
		}
		return "/" + String.join("/", names);
	}
}
