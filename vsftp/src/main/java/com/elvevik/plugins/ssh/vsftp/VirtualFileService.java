package com.elvevik.plugins.ssh.vsftp;

import com.elvevik.api.user.User;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.IOException;

/**
 * The virtual file systems of users: their folders mounted over their schemes' stores.
 */
public interface VirtualFileService {

	/**
	 * The file at the path of the current user's file system.
	 */
	AbstractFile getFile(String path) throws PermissionDeniedException, IOException;

	/**
	 * The user's file system: each enabled scheme's folders assigned to the user, at their mount
	 * paths.
	 */
	AbstractFileFactory<?> getFileFactory(User user) throws PermissionDeniedException, IOException;
}
