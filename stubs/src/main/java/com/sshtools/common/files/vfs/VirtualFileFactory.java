/*
 * Stand-in for the maker's virtual file system library (com.sshtools.common.files.vfs): a file
 * system made of mounts.
 */
package com.sshtools.common.files.vfs;

import com.sshtools.common.files.AbstractFileFactory;

import java.util.List;

public class VirtualFileFactory implements AbstractFileFactory<Object> {

	private final List<VirtualMountTemplate> mounts;

	public VirtualFileFactory(VirtualMountTemplate... mounts) {
		this.mounts = List.of(mounts);
	}

	public List<VirtualMountTemplate> getMounts() {
		return mounts;
	}
}
