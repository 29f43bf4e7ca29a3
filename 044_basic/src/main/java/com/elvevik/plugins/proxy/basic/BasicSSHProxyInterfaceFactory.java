/*
 * Configures the SSH server of the basic proxy interface. The server presents the program's own
 * host key and signs program users in by password or by public key. It accepts agents that
 * identify as CallbackClient, and it wraps each one's connection and memo as a connected callback.
 * New sessions get a welcome text of the banner and a help hint.
 */
package com.elvevik.plugins.proxy.basic;

import com.elvevik.plugins.proxy.ProxyPasswordAuthenticator;
import com.elvevik.plugins.proxy.ProxyPublicKeyAuthenticationProvider;
import com.elvevik.plugins.proxy.callback.CallbackInterfaceFactory;
import com.elvevik.plugins.proxy.callback.CallbackOrigin;
import com.elvevik.plugins.proxy.callback.ConnectedCallback;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;

import java.io.IOException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves the basic proxy interface: the program's host key, program users signing in by password or
 * key to be relayed, and agents of registered callback devices calling back.
 */
@Extension
public class BasicSSHProxyInterfaceFactory extends CallbackInterfaceFactory<RegisteredCallback, ConnectedCallback> {

	@Autowired
	private ProxyPasswordAuthenticator passwordAuthenticator;

	@Autowired
	private ProxyPublicKeyAuthenticationProvider publicKeyAuthenticator;

	@Override
	protected void configureServerAuthentication(SshServerContext ctx) {
		// Both providers are added to the same factory, so a user may sign in either by password
		// or by key.
		ctx.getAuthenticationMechanismFactory().addProvider(passwordAuthenticator);
		ctx.getAuthenticationMechanismFactory().addProvider(publicKeyAuthenticator);
	}

	@Override
	protected void createServerKeys(SshServerContext ctx) throws IOException, SshException {
		// Every interface of this kind presents the single host key held by the SSH daemon
		// service.
		ctx.addHostKey(sshdService.getHostKey());
	}

	@Override
	public ConnectedCallback completeRegistration(SshConnection con, String memo, CallbackOrigin origin) {
		// The callback keeps the connection and the memo that the agent sent once the gateway
		// signed in.
		return new ConnectedCallback(con, memo);
	}

	@Override
	protected String getCallbackIdentifier() {
		// Remote servers that name themselves CallbackClient are treated as agents calling back;
		// actAsCallbackClient sets this same identification in tests.
		return "CallbackClient";
	}

	@Override
	protected String getWelcomeText() {
		// Lines end in CRLF because the text goes to a terminal.
		return BANNER + "\r\nSSH Proxy\r\nType 'help' for a list of commands.\r\n";
	}
}
