/*
 * Runs a user's shell session. When the connection has a proxied SshClient under "sshClient",
 * subsystem requests go to a session channel on that client instead of starting locally. The field
 * subsystemChannel links the two sides: it stays null until startSubsystem opens the remote
 * channel, and from then on listeners copy data each way and pass close and EOF across.
 * createShell also adds the session factory as a listener on the root shell, so the permission
 * context follows each command.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.plugins.sshd.VirtualShell;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClient;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.RequestFuture;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.vsession.RootShell;
import com.sshtools.server.vsession.ShellCommandFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyVirtualShell extends VirtualShell {

	static Logger log = LoggerFactory.getLogger(ProxyVirtualShell.class);
	
	ProxyVirtualSessionFactory sessionFactory;
	SessionChannelNG subsystemChannel;
	
	ProxyVirtualShell(SshConnection con, ShellCommandFactory cf, ProxyVirtualSessionFactory sessionFactory) {
		super(con, cf);
		this.sessionFactory = sessionFactory;
		// Data from the user goes to the proxied subsystem only after one has been opened; until
		// then this listener does nothing. Closing this shell closes the proxied subsystem channel.
		addEventListener(new ChannelEventListener() {
			@Override
			public void onChannelClose(Channel channel) {
				if(Objects.nonNull(subsystemChannel)) {
					subsystemChannel.close();
				}
			}
			
			@Override
			public void onChannelDataIn(Channel channel, ByteBuffer data) {
				if(Objects.nonNull(subsystemChannel)) {
					try {
						evaluateWindowSpace();
						subsystemChannel.sendChannelDataAndBlock(data);
					} catch (IOException e) {
						log.error("Failed to send data to proxied subsystem", e);
					}	
				}
			}
		});
	}
	
	@Override
	public RootShell createShell(SshConnection con) throws PermissionDeniedException, IOException {
		RootShell shell = super.createShell(con);
		shell.addListener(sessionFactory);
		return shell;
	}
	
	@Override
	protected boolean startSubsystem(String name) {
		// With no proxied client the subsystem runs locally through the parent shell.
		SshClient proxiedClient = (SshClient) con.getProperty("sshClient");
		if(Objects.isNull(proxiedClient)) {
			return super.startSubsystem(name);
		}
		else {
			try {
				subsystemChannel = proxiedClient.openSessionChannel(true);
				// Remote output, extended data with its type code kept, EOF and close are passed
				// back to this shell, so a remote close also closes the user's session.
				subsystemChannel.addEventListener(new ChannelEventListener() {
					
					@Override
					public void onChannelClose(Channel channel) {
						ProxyVirtualShell.this.close();
					}
					
					@Override
					public void onChannelEOF(Channel channel) {
						ProxyVirtualShell.this.sendEOF();
					}
					
					@Override
					public void onChannelExtendedData(Channel channel, ByteBuffer buffer, int type) {
						try {
							ProxyVirtualShell.this.sendChannelDataAndBlock(buffer, type, null);
						} catch (IOException e) {
							log.error("Failed to send proxied session data to session", e);
						}
					}
					
					@Override
					public void onChannelDataIn(Channel channel, ByteBuffer buffer) {
						try {
							ProxyVirtualShell.this.sendChannelDataAndBlock(buffer);
						} catch (IOException e) {
							log.error("Failed to send proxied session data to session", e);
						}
					}
				});
				
				RequestFuture future = subsystemChannel.startSubsystem(name);
				// Waits at most 30000 ms, that is 30 seconds, for the remote reply; the result is
				// the success flag read after the wait.
				future.waitFor(30000l);
				return future.isSuccess();
				
			} catch (SshException e) {
				// A failure to open the channel or request the subsystem reports false rather than
				// throwing.
				log.error("Failed to start subsystem", e);
				return false;
			}
		}
	}
}
