/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback): a forwarding channel
 * (direct-tcpip or direct-streamlocal@openssh.com) carried on over another connection, whose peer
 * connects it. The SSH listener does the relaying.
 */
package com.sshtools.server.callback;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.nio.ProtocolContext;
import com.sshtools.synergy.ssh.ChannelNG;

public class CallbackForwardingChannel<T extends ProtocolContext> extends ChannelNG<T> {

	private final String channelType;
	private final SshConnection over;

	public CallbackForwardingChannel(String channelType, ProtocolContext context, SshConnection over) {
		super(null);
		this.channelType = channelType;
		this.over = over;
	}

	public String getChannelType() {
		return channelType;
	}

	/**
	 * The connection the channel is carried on over.
	 */
	public SshConnection getOver() {
		return over;
	}
}
