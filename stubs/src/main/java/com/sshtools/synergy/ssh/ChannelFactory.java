/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): makes the channels a peer opens
 * on a connection.
 */
package com.sshtools.synergy.ssh;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.synergy.nio.ProtocolContext;

public interface ChannelFactory<T extends ProtocolContext> {

	ChannelNG<T> createChannel(String channeltype, SshConnection con)
			throws UnsupportedChannelException, PermissionDeniedException;
}
