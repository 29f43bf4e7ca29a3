package com.elvevik.plugins.sshd;

import com.elvevik.api.app.App;
import com.sshtools.common.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.common.policy.FileFactory;
import com.sshtools.common.policy.FileSystemPolicy;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.vsession.CommandProvider;
import com.sshtools.server.vsession.ShellCommandFactory;
import com.sshtools.synergy.nio.SshEngineContext;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Serves the program's own interfaces: the server's host key, program users signing in by
 * password or by one of their authorized keys, a shell with the commands every command provider
 * installs, and SFTP over the files the program's FileFactory bean gives (the user's virtual
 * folders).
 */
@Extension
public class ShellInterfaceFactory implements SSHInterfaceFactory<SshServerContext, SSHInterface> {

	@Autowired
	private SSHDService sshdService;

	@Autowired
	@Qualifier("defaultPasswordAuthenticator")
	private DefaultPasswordAuthenticator passwordAuthenticator;

	@Autowired
	@Qualifier("defaultPkAuthentication")
	private DefaultPublicKeyAuthenticator publicKeyAuthenticator;

	@Override
	public SshServerContext createContext(SshEngineContext daemonContext, SocketChannel sc, SSHInterface iface)
			throws IOException, SshException {
		var ctx = new SshServerContext(daemonContext.getEngine(), iface.getSecurityLevel());
		ctx.addHostKey(sshdService.getHostKey());
		var auth = new DefaultAuthenticationMechanismFactory();
		auth.addProvider(passwordAuthenticator);
		auth.addProvider(publicKeyAuthenticator);
		ctx.setAuthenicationMechanismFactory(auth);
		ctx.setChannelFactory((type, con) -> new VirtualShell(con,
				new ShellCommandFactory(App.beans(CommandProvider.class).toArray(CommandProvider[]::new))));
		App.beans(FileFactory.class).stream().findFirst()
				.ifPresent(files -> ctx.getPolicy(FileSystemPolicy.class).setFileFactory(files));
		return ctx;
	}
}
