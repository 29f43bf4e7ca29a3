/*
 * Builds the SSH context for a socket accepted on a Secure Node interface. The socket first gets a
 * callback client context with an authenticator that performs mutual key authentication, using the
 * node record that matches the connecting username within that user's tenant. That context is
 * given a factory for SecureNodeContext server contexts, and each server context is configured
 * with a host key. Both key lookups run inside tenantService.executeAs, so the node database
 * search is scoped to the chosen tenant.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;
import com.sshtools.client.ClientStateListener;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.auth.MutualKeyAuthenticatonStore;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.util.Utils;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.MutualCallbackAuthenticator;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngineContext;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;

import org.jline.utils.Log;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SecureNodeInterfaceFactory implements SSHInterfaceFactory<SshClientContext, SecureNodeInterface> {
	
	@Autowired
	private TenantAwareObjectDatabase<SecureNodeClient> nodeDatabase; 
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private EncryptionService encryptionService; 
	
	String BANNER = "   Secure Node\r\n" + 
					"==============================================";
	
	/**
	 * Builds a server context with default settings from the engine only. createContext builds its
	 * server side through the inner factory instead.
	 */
	protected SshServerContext createServerContext(SshEngineContext daemonContext) throws IOException, SshException {
		return new SshServerContext(daemonContext.getEngine());
	}
	
	@Override
	public SshClientContext createContext(SshEngineContext daemonContext, SocketChannel sc, SecureNodeInterface iface)
			throws IOException, SshException {
		
		// The anonymous factory captures iface, so each server context it builds carries the same
		// interface and that interface's security level.
		SshClientContext clientContext = new SecureNodeCallbackClientContext(daemonContext.getEngine(), "CallbackClient", iface, new ProtocolContextFactory<SshServerContext>() {
			@Override
			public SshServerContext createContext(SshEngineContext daemonContext, SocketChannel sc) throws IOException, SshException {
				SecureNodeContext serverContext = new SecureNodeContext(daemonContext.getEngine(), iface);
				configureServerContext(serverContext);
				return serverContext;
			}
		});
		
		clientContext.addAuthenticator(new MutualCallbackAuthenticator(new MutualKeyAuthenticatonStore() {
			@Override
			public SshKeyPair getPrivateKey(SshConnection con) {
				
				// The username has the form <node name>@<tenant domain>
				var tenantDomain = Utils.after(con.getUsername(), "@");
				// Both key lookups split the username the same way. For edge-1@tenant-a, the node
				// name is edge-1, and tenant-a is the domain passed to getTenantByDomainOrDefault.
				var tenant = tenantService.getTenantByDomainOrDefault(tenantDomain);
				var nodeName = Utils.before(con.getUsername(), "@");

				return tenantService.executeAs(tenant, new Callable<>() {
					@Override
					public SshKeyPair call() throws Exception {
						try {
							var client = nodeDatabase.get(SecureNodeClient.class, SearchField.eq("name", nodeName));
							// The stored passphrase is decrypted before the private key text is
							// parsed with it. An unknown node name is logged and returns null
							// rather than throwing ObjectNotFoundException.
							return SshKeyUtils.getPrivateKey(client.getPrivateKey(), encryptionService.decrypt(client.getPassphrase()));
						} catch (ObjectNotFoundException onfe) {
							Log.info("Could not find secure node configuration for {}", con.getUsername());
							return null;
						}
					}
				});
			}

			@Override
			public SshPublicKey getPublicKey(SshConnection con) {
				
				var tenantDomain = Utils.after(con.getUsername(), "@");
				var tenant = tenantService.getTenantByDomainOrDefault(tenantDomain);
				var nodeName = Utils.before(con.getUsername(), "@");

				
				return tenantService.executeAs(tenant, new Callable<>() {
					@Override
					public SshPublicKey call() throws Exception {
						try {
							var client = nodeDatabase.get(SecureNodeClient.class, SearchField.eq("name", nodeName));
							// This lookup returns the node's remoteKey, not its publicKey.
							return SshKeyUtils.getPublicKey(client.getRemoteKey());
						} catch (ObjectNotFoundException onfe) {
							Log.info("Could not find secure node configuration for {}", con.getUsername());
							return null;
						}
					}
				});
			}
		}));
		
		clientContext.addStateListener(new ClientStateListener() {
			
			@Override
			public void connected(SshConnection con) {
			}
			
			@Override
			public void disconnected(SshConnection con) {
			}
		});

		// Override point for subclasses. It is called after the authenticator and state listener
		// are added, so an override sees the context with both already set.
		configureCallbackContext(clientContext);
		
		return clientContext;
	}
	
	protected void configureServerContext(SshServerContext ctx) throws IOException, SshException {

		// Generates a new ed25519 key pair each time a server context is configured, so each
		// connection's server side gets a different host key.
		ctx.addHostKey(SshKeyPairGenerator.generateKeyPair("ed25519"));
		
	}

	protected void configureCallbackContext(SshClientContext ctx) {

	}
}
