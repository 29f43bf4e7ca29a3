/*
 * Hands out ProxyFile objects for one server connection, all sharing a single SftpClient opened
 * over the proxied SshClient. The SftpClient is created on first use and cached as the connection
 * property "sftpClient". Every file from this factory, and from any other factory on the same
 * connection, therefore uses the same SFTP session. The SshClient must already be stored under the
 * sshClient key before the first file is requested.
 */
package com.elvevik.plugins.proxy;

import com.sshtools.client.SshClient;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.common.events.Event;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.logger.Log;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.SftpStatusException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.SshIOException;

import java.io.IOException;

public class ProxyFileFactory implements AbstractFileFactory<ProxyFile> {
	
	SshConnection con;
	
	public ProxyFileFactory(SshConnection con) {
		this.con = con;
	}

	protected SftpClient getSftpClient(SshConnection con) throws IOException {
		
		// Locking on the connection makes the check and the creation one step, so two first calls
		// at the same time still build only one SftpClient.
		synchronized(con) {
		if(con.getProperty("sftpClient") == null) {
			SshClient ssh = (SshClient) con.getProperty(ProxyChannelFactory.PROXIED_CLIENT_CONNECTION);
			try {
				con.setProperty("sftpClient", SftpClient.SftpClientBuilder.create().withClient(ssh).build());
			} catch (SshException e) {
				Log.error("Failed to getDefaultPath", e);
				throw new SshIOException(e);
			} catch (PermissionDeniedException e) {
				Log.error("Failed to getDefaultPath", e);
				throw new IOException(e.getMessage(), e);
			}
		}
		return (SftpClient) con.getProperty("sftpClient");
		}
	}
	
	@Override
	public ProxyFile getDefaultPath() throws PermissionDeniedException,
			IOException {
		try {
			// "." is a relative path, which SFTP resolves against the session's default directory
			// on the proxied server.
			return new ProxyFile(".", getSftpClient(con), this);
		} catch (SftpStatusException e) {
			Log.error("Failed to getDefaultPath", e);
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			Log.error("Failed to getDefaultPath", e);
			throw new SshIOException(e);
		}
	}

	@Override
	public ProxyFile getFile(String fileName) throws PermissionDeniedException,
			IOException {
		try {
			// A file that does not exist is still returned, and creating the ProxyFile does not
			// fail for it.
			return new ProxyFile(fileName, getSftpClient(con), this);
		} catch (SftpStatusException e) {
			Log.error("Failed to getFile", e);
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			Log.error("Failed to getFile", e);
			throw new SshIOException(e);
		}
	}

	@Override
	public Event populateEvent(Event event) {
		// Events are returned unchanged, since there is nothing to add.
		return event;
	}
}
