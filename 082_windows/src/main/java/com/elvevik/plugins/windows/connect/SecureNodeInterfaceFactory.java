/*
 * Builds the SSH client context used on each secure node socket, plus a factory that makes server
 * contexts over the same link. createContext wires a server-context factory, a global request
 * handler, mutual public-key authentication and a state listener onto one client context, then
 * passes it to the configureCallbackContext hook. Both authentication keys come from the
 * SecureNodeClient record whose name matches the connection username, looked up while running as
 * the tenant named after the @ in that username.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sshd.AbstractClusterInterfaceFactory;
import com.sshtools.client.ClientStateListener;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.auth.MutualKeyAuthenticatonStore;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.util.Utils;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.MutualCallbackAuthenticator;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngineContext;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.GlobalRequestHandler;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;

import org.jline.utils.Log;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SecureNodeInterfaceFactory extends AbstractClusterInterfaceFactory<SshClientContext,SecureNodeInterface> {

	@Autowired
	private TenantAwareObjectDatabase<SecureNodeClient> nodeDatabase;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private EncryptionService encryptionService;
	
	String BANNER = "   _           _             _   _           \r\n"
	               + "  (_) __ _  __| | __ _ _ __ | |_(_)_   _____ \r\n"
	               + "  | |/ _` |/ _` |/ _` | '_ \\| __| \\ \\ / / _ \\\r\n"
	               + "  | | (_| | (_| | (_| | |_) | |_| |\\ V /  __/\r\n"
	               + " _/ |\\__,_|\\__,_|\\__,_| .__/ \\__|_| \\_/ \\___|\r\n" + 
	               		"|__/                  |_|                    \r\n" + 
	               		"==============================================";
	
	@Deprecated
	final static String BROKER_CONNECTION = "broker-connection@elvevik.com";
	
	@Deprecated
	final static String BROKER_DECLARATION = "broker@elvevik.com";
	
	/**
	 * Returns a bare server context on the daemon's engine; unlike configureServerContext, it adds
	 * no host key.
	 */
	protected SshServerContext createServerContext(SshEngineContext daemonContext) throws IOException, SshException {
		return new SshServerContext(daemonContext.getEngine());
	}
	
	/**
	 * Maps the part of the username after the @ to a tenant through getTenantByDomainOrDefault,
	 * the same split the authenticator below performs inline.
	 */
	protected Tenant getTenant(SshConnection con) {
		String tenantDomain = Utils.after(con.getUsername(), "@");
		return tenantService.getTenantByDomainOrDefault(tenantDomain);
	}

	@Override
	public SshClientContext createContext(SshEngineContext daemonContext, SocketChannel sc,
			SecureNodeInterface iface) throws IOException, SshException {
		
		
		// Each call of this factory builds a new SecureNodeContext bound to the same interface and
		// passes it through configureServerContext, so every server context gets its own newly
		// generated host key.
		SshClientContext clientContext = new SecureNodeCallbackClientContext(daemonContext.getEngine(), "CallbackClient", iface,
		        new ProtocolContextFactory<SshServerContext>() {

					@Override
					public SshServerContext createContext(SshEngineContext daemonContext, SocketChannel sc) throws IOException, SshException {
						SecureNodeContext serverContext = new SecureNodeContext(daemonContext.getEngine(), iface);
						configureServerContext(serverContext);
						return serverContext;
					}
		        
		});

		clientContext.addGlobalRequestHandler(new GlobalRequestHandler<SshClientContext>() {

			public boolean processGlobalRequest(GlobalRequest request,
					ConnectionProtocol<SshClientContext> connection, boolean wantsReply, ByteArrayWriter response)
					throws GlobalRequestHandlerException, IOException {
				
				// On the cluster-nodes request the list of cluster servers is sent down this
				// connection; both branches return true.
				if(request.getName().equals("cluster-nodes@elvevik.com")) {
					sendClusterServersToConnection(connection.getConnection());
					return true;
				}
				return true;
			}

			// Both names listed here are routed to processGlobalRequest.
			public String[] supportedRequests() {
				return new String[] { BROKER_DECLARATION, "cluster-nodes@elvevik.com" };
			}
		});		

		// Mutual authentication: this side proves itself with the node record's private key and
		// checks the peer against the record's stored remote key; each lookup returns null when no
		// record matches the node name.
		clientContext.addAuthenticator(new MutualCallbackAuthenticator(new MutualKeyAuthenticatonStore()  {

			public SshKeyPair getPrivateKey(SshConnection con) {
				String tenantDomain = Utils.after(con.getUsername(), "@");
				Tenant tenant = tenantService.getTenantByDomainOrDefault(tenantDomain);
				String nodeName = Utils.before(con.getUsername(), "@");
				return tenantService.executeAs(tenant, new Callable<SshKeyPair>() {

					@Override
					public SshKeyPair call() throws Exception {
						try {
							SecureNodeClient client = nodeDatabase.get(SecureNodeClient.class, SearchField.eq("name", nodeName));
							// The stored passphrase is decrypted with the encryption service
							// first, because the stored private key is locked with it.
							return SshKeyUtils.getPrivateKey(client.getPrivateKey(), encryptionService.decrypt(client.getPassphrase()));
						}
						catch(ObjectNotFoundException e) {
							Log.info("Could not find secure node configuration for {}", con.getUsername());
							return null;
						}
					}
				});
			}

			public SshPublicKey getPublicKey(SshConnection con) {
				
				String tenantDomain = Utils.after(con.getUsername(), "@");
				Tenant tenant = tenantService.getTenantByDomainOrDefault(tenantDomain);
				String nodeName = Utils.before(con.getUsername(), "@");
				return tenantService.executeAs(tenant, new Callable<SshPublicKey>() {

					@Override
					public SshPublicKey call() throws Exception {
						try {
							SecureNodeClient client = nodeDatabase.get(SecureNodeClient.class, SearchField.eq("name", nodeName));
							// The peer is verified against the record's remote key, not against
							// the record's own public key.
							return SshKeyUtils.getPublicKey(client.getRemoteKey());
						}
						catch(ObjectNotFoundException e) {
							Log.info("Could not find secure node configuration for {}", con.getUsername());
							return null;
						}
					}
				});
				
			}
			
		}));

		clientContext.addStateListener(new ClientStateListener() {
			public void disconnected(SshConnection con) {
			}
			public void connected(SshConnection con) {
			}
		});
		
		// Runs last, so an override sees the handler, authenticator and listener already
		// installed.
		configureCallbackContext(clientContext);
		return clientContext;
	}

	/**
	 * A fresh ed25519 key pair is generated on each call, so the host key differs for every server
	 * context and is not persisted.
	 */
	protected void configureServerContext(SshServerContext ctx) throws IOException, SshException {
		ctx.addHostKey(SshKeyPairGenerator.generateKeyPair("ed25519"));
	}

	/**
	 * Empty hook for subclasses to adjust the finished client context.
	 */
	protected void configureCallbackContext(SshClientContext ctx) {
		
	}
}
