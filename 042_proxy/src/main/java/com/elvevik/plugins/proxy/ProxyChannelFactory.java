/*
 * Builds the session and forwarding channels for a server connection whose traffic is relayed to
 * another SSH server. A session channel waits up to 30 seconds on the ProxyConnectionFuture stored
 * on the connection before a ProxySession is created, so that future must be stored on the
 * connection before any session channel opens. Forwarding channels go through the SshClient stored
 * on the connection when one is present, and otherwise forward locally. The OpenSSH streamlocal
 * type is handled here, and the one-argument overload uses direct-tcpip.
 */
package com.elvevik.plugins.proxy;

import com.sshtools.client.SshClient;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.server.DefaultServerChannelFactory;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.CallbackForwardingChannel;
import com.sshtools.synergy.ssh.ChannelNG;
import com.sshtools.synergy.ssh.LocalForwardingChannel;

import java.util.Objects;

public class ProxyChannelFactory extends DefaultServerChannelFactory {
	
	/**
	 * Connection property key for the SshClient to the proxied server, read here and by
	 * ProxyFileFactory and ProxySession.
	 */
	public static final String PROXIED_CLIENT_CONNECTION = "sshClient";
	/**
	 * Connection property key for the ProxyConnectionFuture that session channel creation waits
	 * on.
	 */
	public static final String PROXIED_CONNECTION_FUTURE = "sshContext";
	
	public static final String DIRECT_STREAM_LOCAL_CHANNEL = "direct-streamlocal@openssh.com"; 
	
	
	@Override
	protected ChannelNG<SshServerContext> createSessionChannel(SshConnection con)
		throws ChannelOpenException {
		
		// A missing future is raised as an unchecked error rather than as a refused channel.
		ProxyConnectionFuture future = (ProxyConnectionFuture)con.getProperty(PROXIED_CONNECTION_FUTURE);
		if(Objects.isNull(future)) {
			throw new IllegalStateException("Proxy connection future is missing from connection!");
		}
		
		// Blocks the calling thread for at most 30 seconds, and the outcome is then taken from
		// isSuccess.
		future.waitFor(30000L);
		
		if(future.isSuccess()) {
			try {
				return new ProxySession(con);
			} catch (SshException e) {
				// A failure in the ProxySession constructor is rethrown unchecked, keeping its
				// message and cause.
				throw new IllegalStateException(e.getMessage(), e);
			}
		} else {
			throw new ChannelOpenException("Proxy connection could not be established", ChannelOpenException.CONNECT_FAILED);
		}
	}
	
	@Override
	protected ChannelNG<SshServerContext> onCreateChannel(String channeltype,
			SshConnection con) throws UnsupportedChannelException,
			PermissionDeniedException {

		// Only the streamlocal type is intercepted; every other type goes to the parent factory.
		if(channeltype.equals(DIRECT_STREAM_LOCAL_CHANNEL)) {
			return onChannelCreated(createLocalForwardingChannel(con, channeltype));
		} else {
			return super.onCreateChannel(channeltype, con);
		}
		
	}
	
	protected ChannelNG<SshServerContext> createLocalForwardingChannel(SshConnection con) {
		return createLocalForwardingChannel(con, "direct-tcpip");
	}
	
	/**
	 * With no proxied client the channel forwards from this server; with one, it is relayed over
	 * the client's connection to the proxied server.
	 */
	protected ChannelNG<SshServerContext> createLocalForwardingChannel(SshConnection con, String channel) {
		SshClient proxiedClient = (SshClient)con.getProperty(PROXIED_CLIENT_CONNECTION);
		if(Objects.isNull(proxiedClient)) {
			return new LocalForwardingChannel(channel, con);
		} else {
			return new CallbackForwardingChannel(channel, con.getContext(), proxiedClient.getConnection());
		}
	}

}
