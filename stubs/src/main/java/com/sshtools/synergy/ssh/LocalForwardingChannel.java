/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): a forwarding channel (direct-tcpip)
 * that this side connects to the asked host and port itself. The SSH listener does the relaying.
 */
package com.sshtools.synergy.ssh;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.nio.ProtocolContext;

public class LocalForwardingChannel<T extends ProtocolContext> extends ChannelNG<T> {

	private final String channelType;

	public LocalForwardingChannel(String channelType, SshConnection con) {
		super(con);
		this.channelType = channelType;
	}

	public String getChannelType() {
		return channelType;
	}
}
