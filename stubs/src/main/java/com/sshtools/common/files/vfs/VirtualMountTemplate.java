/*
 * Stand-in for the maker's SSH library (com.sshtools.common.files.vfs): a folder of a virtual file
 * system (its mount path) that shows a path of another file factory.
 */
package com.sshtools.common.files.vfs;

import com.sshtools.common.files.AbstractFileFactory;

public class VirtualMountTemplate {

	private final String mount;
	private final String root;
	private final AbstractFileFactory<?> actualFileFactory;
	private final boolean createMountFolder;

	/**
	 * @param mount the path the folder has in the virtual file system
	 * @param root the path it shows in the factory
	 * @param createMountFolder make that path in the factory where it is missing
	 */
	public VirtualMountTemplate(String mount, String root, AbstractFileFactory<?> actualFileFactory,
			boolean createMountFolder) {
		this.mount = VirtualFileFactory.normalise(mount);
		this.root = root == null ? "" : root;
		this.actualFileFactory = actualFileFactory;
		this.createMountFolder = createMountFolder;
	}

	public String getMount() {
		return mount;
	}

	public String getRoot() {
		return root;
	}

	public AbstractFileFactory<?> getActualFileFactory() {
		return actualFileFactory;
	}

	public boolean isCreateMountFolder() {
		return createMountFolder;
	}
}
