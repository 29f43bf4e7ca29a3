/*
 * Stand-in for the maker's SSH library (com.sshtools.server): makes the channels a client opens on a
 * server connection: session channels (by createSessionChannel) and forwarding channels
 * (direct-tcpip, connected by this side).
 */
package com.sshtools.server;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.synergy.ssh.ChannelFactory;
import com.sshtools.synergy.ssh.ChannelNG;
import com.sshtools.synergy.ssh.LocalForwardingChannel;

public class DefaultServerChannelFactory implements ChannelFactory<SshServerContext> {

	@Override
	public ChannelNG<SshServerContext> createChannel(String channeltype, SshConnection con)
			throws UnsupportedChannelException, PermissionDeniedException {
		return onCreateChannel(channeltype, con);
	}

	protected ChannelNG<SshServerContext> onCreateChannel(String channeltype, SshConnection con)
			throws UnsupportedChannelException, PermissionDeniedException {
		switch (channeltype) {
		case "session":
			try {
				return onChannelCreated(createSessionChannel(con));
			} catch (ChannelOpenException e) {
				throw new UnsupportedChannelException(e.getMessage());
			}
		case "direct-tcpip":
			return onChannelCreated(createLocalForwardingChannel(con));
		default:
			throw new UnsupportedChannelException(channeltype + " is not a supported channel type");
		}
	}

	protected ChannelNG<SshServerContext> onChannelCreated(ChannelNG<SshServerContext> channel) {
		return channel;
	}

	protected ChannelNG<SshServerContext> createSessionChannel(SshConnection con)
			throws UnsupportedChannelException, PermissionDeniedException, ChannelOpenException {
		throw new UnsupportedChannelException("No session channels on this connection");
	}

	protected ChannelNG<SshServerContext> createLocalForwardingChannel(SshConnection con) {
		return new LocalForwardingChannel<>("direct-tcpip", con);
	}
}
