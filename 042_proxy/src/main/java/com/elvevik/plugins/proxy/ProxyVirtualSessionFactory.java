/*
 * Supplies the SSH channels for proxy sessions. Session channels become ProxyVirtualShell
 * instances with their own command set, direct-streamlocal channels are relayed over a proxied
 * client, and every other type goes to the parent factory. The proxied client is read from the
 * connection property "sshClient", which SSHProxyCallbackInterfaceFactory sets. The factory also
 * listens to each shell: it sets the permission context to the user named by the shell's USER
 * variable when a shell or command starts, and clears it when that shell or command finishes.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.permissions.PermissionUtils;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.devices.commands.AssignSSHDeviceRole;
import com.elvevik.plugins.devices.commands.AssignSSHDeviceUser;
import com.elvevik.plugins.devices.commands.CreateSSHDevices;
import com.elvevik.plugins.devices.commands.SSHDevices;
import com.elvevik.plugins.proxy.commands.AttachCallback;
import com.elvevik.plugins.proxy.commands.Who;
import com.elvevik.plugins.sshd.commands.AbstractAutowiredCommandFactory;
import com.sshtools.client.SshClient;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.CallbackForwardingChannel;
import com.sshtools.server.callback.CallbackRegistrationService;
import com.sshtools.server.callback.commands.CallbackCommandFactory;
import com.sshtools.server.vsession.Command;
import com.sshtools.server.vsession.CommandProvider;
import com.sshtools.server.vsession.MshListener;
import com.sshtools.server.vsession.ShellCommandFactory;
import com.sshtools.server.vsession.VirtualChannelFactory;
import com.sshtools.server.vsession.VirtualConsole;
import com.sshtools.server.vsession.commands.sftp.SftpClientCommand;
import com.sshtools.synergy.ssh.ChannelNG;
import com.sshtools.synergy.ssh.LocalForwardingChannel;
import com.sshtools.vsession.commands.ssh.SshClientCommand;

import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProxyVirtualSessionFactory extends VirtualChannelFactory implements MshListener {

	/**
	 * Starts with no command providers; each session channel builds its own ShellCommandFactory in
	 * createSessionChannel.
	 */
	public ProxyVirtualSessionFactory() {
		super(new CommandProvider[0]);
	}

	static Logger log = LoggerFactory.getLogger(ProxyVirtualSessionFactory.class);
	
	/**
	 * Channel type name for Unix domain socket forwarding; onCreateChannel handles it only when a
	 * proxied client is present.
	 */
	public static final String DIRECT_STREAM_LOCAL_CHANNEL = "direct-streamlocal@openssh.com";

	@Autowired
	private PermissionService permissionService; 

	@Autowired
	private UserService userService; 
	
	@Autowired
	private App applicationService; 

	@Autowired
	private CallbackRegistrationService registrationService; 
	
	@Autowired
	private TenantService tenantService; 
	
	@Override
	protected ChannelNG<SshServerContext> createSessionChannel(SshConnection con) throws UnsupportedChannelException, PermissionDeniedException {
		// The user's permission context covers the whole build, so the autowiring and the user
		// name lookup below run as that user; the finally block clears it even when construction
		// throws.
		permissionService.setupUserContext(userService.getUser(con.getUsername()));
		try {
			
			// The shell gets two command providers, the proxy commands below and the callback
			// commands. It also keeps this factory so it can register it as a listener on its root
			// shell.
			ProxyVirtualShell shell = new ProxyVirtualShell(con, new ShellCommandFactory(
					(CommandProvider)applicationService.autowire(new ProxyVirtualSessionCommandFactory()),
					new CallbackCommandFactory(registrationService)
				), this);
			applicationService.autowire(shell);
			// The connection must already carry a Tenant under "tenantObject"; its name and UUID
			// become shell variables.
			Tenant tenant = (Tenant) con.getProperty("tenantObject");
			shell.setEnvironmentVariable("TENANT_NAME", tenant.getName());
			shell.setEnvironmentVariable("TENANT_UUID", tenant.getUuid());
			// USER holds the resolved name, not the raw login name; started and commandStarted
			// later look the user up by this value.
			shell.setEnvironmentVariable("USER", tenantService.resolveUserName(con.getUsername()));

			return shell;
		} finally {
			permissionService.clearUserContext();
		}
	}

	@Override
	protected ChannelNG<SshServerContext> onCreateChannel(String channeltype, SshConnection con)
			throws UnsupportedChannelException, PermissionDeniedException {
		if(channeltype.equals(DIRECT_STREAM_LOCAL_CHANNEL)) {
			SshClient proxiedClient = (SshClient) con.getProperty("sshClient");
			if(proxiedClient == null) {
				log.warn("Request to forward unix domain socket, but this session factory does not support that, and there is no active callback session (yet?) to support this.");
				throw new UnsupportedChannelException(String.format("%s is not a supported channel type", channeltype));
			}
			else {
				// The client is known to be present here, so createLocalForwardingChannel takes
				// its callback branch and relays over the proxied client's connection.
				return onChannelCreated(createLocalForwardingChannel(con, channeltype));
			}
		}
		else
			return super.onCreateChannel(channeltype, con);
	}

	/**
	 * Defaults the type to direct-tcpip, so TCP forwards make the same proxy-or-local choice.
	 */
	protected ChannelNG<SshServerContext> createLocalForwardingChannel(SshConnection con) {
		return createLocalForwardingChannel(con, "direct-tcpip");
	}
	
	/**
	 * With a proxied client the channel is relayed over that client's connection as a
	 * CallbackForwardingChannel; without one the forward is made locally from this server.
	 */
	protected ChannelNG<SshServerContext> createLocalForwardingChannel(SshConnection con, String channeltype) {
		SshClient proxiedClient = (SshClient) con.getProperty("sshClient");
		if(Objects.isNull(proxiedClient)) {
			log.info("No proxied client for local forwarding channel {}, using local forward.", channeltype);
			return new LocalForwardingChannel(channeltype, con);
		}
		else {
			log.info("Proxied client present for for local forwarding, forwarding {} over callback {}.", channeltype, proxiedClient.getRemoteIdentification());
			return new CallbackForwardingChannel(channeltype, con.getContext(), proxiedClient.getConnection());
		}
	}
	
	/**
	 * Each start sets the permission context from the shell's USER variable and each matching
	 * finish clears it, so commands run with the shell user's permissions.
	 */
	@Override
	public void started(String[] args, VirtualConsole console) {
		String user = (String) console.getEnvironment().get("USER");
		permissionService.setupUserContext(userService.getUser(user));
	}

	@Override
	public void finished(String[] args, VirtualConsole console) {
		permissionService.clearUserContext();
	}

	@Override
	public void commandStarted(Command cmd, String[] args, VirtualConsole console) {
		String user = (String) console.getEnvironment().get("USER");
		permissionService.setupUserContext(userService.getUser(user));
	}

	@Override
	public void commandFinished(Command cmd, String[] args, VirtualConsole console) {
		permissionService.clearUserContext();
	}

	/**
	 * Inner class, so it is created through a ProxyVirtualSessionFactory instance;
	 * createSessionChannel autowires a new one for each shell.
	 */
	class ProxyVirtualSessionCommandFactory extends AbstractAutowiredCommandFactory {

		@PostConstruct
		private void postConstruct() {
			
			// Device commands are registered with tryCommand and a permission: read for listing
			// proxies, read-write for creating and assigning. The attach, who, ssh and sftp
			// commands are installed without one.
			tryCommand("proxies", SSHDevices.class, PermissionUtils.getReadPermission("sshDevice"));
			tryCommand("create-proxy", CreateSSHDevices.class, PermissionUtils.getReadWritePermission("sshDevice"));
			tryCommand("proxy-assign-role", AssignSSHDeviceRole.class, PermissionUtils.getReadWritePermission("sshDevice"));
			tryCommand("proxy-assign-user", AssignSSHDeviceUser.class, PermissionUtils.getReadWritePermission("sshDevice"));
			installCommand("attach", AttachCallback.class);
			installCommand("who", Who.class);
			installCommand("ssh", SshClientCommand.class);
			installCommand("sftp", SftpClientCommand.class);
			
		}
		
	}
}
