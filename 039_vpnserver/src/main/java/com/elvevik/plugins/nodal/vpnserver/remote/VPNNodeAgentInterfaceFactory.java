/*
 * Builds the SSH server context for each connection on the node agents' interface. The context
 * uses the SSH daemon's host key, the node-agent public-key provider as its only added
 * authentication provider, and BusChannel for every channel. An exec request is granted only for
 * the command dbus, and only when VPNNodeAgentServiceImpl.attachBus accepts the connection and
 * takes over the channel's streams.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.plugins.sshd.SSHDService;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;
import com.sshtools.common.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SessionChannelNG;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.SshEngineContext;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves the node agents' interface: the server's host key, agents signing in with their
 * registered key, and the command "dbus", whose channel carries the agent's bus.
 */
@Extension
public class VPNNodeAgentInterfaceFactory implements SSHInterfaceFactory<SshServerContext, VPNNodeAgentInterface> {

	public static final String BUS_COMMAND = "dbus";

	@Autowired
	private SSHDService sshdService;

	@Autowired
	private VPNNodeAgentPublicKeyAuthenticationProvider publicKeyAuthenticator;

	@Autowired
	private VPNNodeAgentServiceImpl nodeAgentService;

	@Override
	public SshServerContext createContext(SshEngineContext daemonContext, SocketChannel sc, VPNNodeAgentInterface iface)
			throws IOException, SshException {
		var ctx = new SshServerContext(daemonContext.getEngine(), iface.getSecurityLevel());
		ctx.addHostKey(sshdService.getHostKey());
		var auth = new DefaultAuthenticationMechanismFactory();
		auth.addProvider(publicKeyAuthenticator);
		ctx.setAuthenicationMechanismFactory(auth);
		// The channel type is ignored: every channel opened becomes a BusChannel.
		ctx.setChannelFactory((type, con) -> new BusChannel(con));
		return ctx;
	}

	/**
	 * A session channel whose only use is the agent's bus.
	 */
	class BusChannel extends SessionChannelNG {

		BusChannel(SshConnection con) {
			super(con);
		}

		@Override
		protected boolean executeCommand(String cmd) {
			// Any other command, or a connection without a signed-in agent, makes this return
			// false and the request is refused.
			return BUS_COMMAND.equals(cmd) && nodeAgentService.attachBus(getConnection(), getInputStream(), getOutputStream());
		}
	}
}
