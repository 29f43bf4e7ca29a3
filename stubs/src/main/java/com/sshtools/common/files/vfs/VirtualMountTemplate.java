/*
 * Stand-in for the maker's virtual file system library (com.sshtools.common.files.vfs): a file
 * system mounted at a path of a virtual file system.
 */
package com.sshtools.common.files.vfs;

import com.sshtools.common.files.AbstractFileFactory;

public record VirtualMountTemplate(String mount, String root, AbstractFileFactory<?> actualFileFactory, boolean createMountFolder) {
}
