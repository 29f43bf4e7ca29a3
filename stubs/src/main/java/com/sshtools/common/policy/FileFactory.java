/*
 * Stand-in for the maker's SSH library (com.sshtools.common.policy): gives the file system a
 * connection's SFTP session sees.
 */
package com.sshtools.common.policy;

import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;

public interface FileFactory {

	AbstractFileFactory<?> getFileFactory(SshConnection con) throws IOException, PermissionDeniedException;
}
