/*
 * Abstracts getting an SshClient for a session id, describing that connection, and whether closing
 * should disconnect it.
 */
package com.elvevik.plugins.term;

import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;

public interface SshClientConnector {

    SshClient connect(String sessionId) throws IOException, SshException;

    boolean isDisconnectOnClose();

    String getConnectionInfo(String sessionId);

}
