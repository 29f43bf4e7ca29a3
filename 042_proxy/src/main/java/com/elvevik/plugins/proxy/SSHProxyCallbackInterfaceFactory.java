/*
 * Builds the SSH client contexts for proxy callback interfaces, and from them the server contexts
 * that proxy users connect to. Callback connections are tracked in callbackConnections. They are
 * registered with CallbackService when they send the memo global request and unregistered on
 * disconnect. Server connections go to proxyConnections. Once a user authenticates, the connection
 * either gets ProxyVirtualSessionFactory and an in-memory file system, or is prepared for
 * proxying. Preparing for proxying stores an SshClient under "sshClient", built over an existing
 * callback or opened to the target device in a connection task. Subclasses supply the callback
 * identifier, server keys and welcome text.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.sshd.SSHDHelper;
import com.elvevik.plugins.sshd.SSHDService;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;
import com.elvevik.plugins.sshd.UserSpec;
import com.sshtools.client.ClientStateListener;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.files.vfs.VFSFileFactory;
import com.sshtools.common.files.vfs.VirtualFileFactory;
import com.sshtools.common.files.vfs.VirtualMountTemplate;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.policy.FileFactory;
import com.sshtools.common.policy.FileSystemPolicy;
import com.sshtools.common.ssh.ConnectionAwareTask;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.server.ServerConnectionStateListener;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.Callback;
import com.sshtools.server.callback.MutualCallbackAuthenticator;
import com.sshtools.server.vsession.VirtualSessionPolicy;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngineContext;
import com.sshtools.synergy.ssh.ConnectionManager;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.GlobalRequestHandler;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SSHProxyCallbackInterfaceFactory implements SSHInterfaceFactory<SshClientContext, SSHProxyInterface> {

	private static final Logger LOG = LoggerFactory.getLogger(SSHProxyCallbackInterfaceFactory.class);
	
	@AutowiredExtension
	private SSHProxyHelper proxyHelper;
	
	@AutowiredExtension	
	private ProxyVirtualSessionFactory proxyVirtualSessionFactory;
	
	@AutowiredExtension
	protected SSHDService sshdService;
	
	@AutowiredExtension
	private CallbackService callbackService;
	
	@AutowiredExtension
	private SSHDeviceService deviceService;

	/**
	 * Shared by every context this factory creates, so getProxyConnections and
	 * getCallbackConnections see all of its connections.
	 */
	private ConnectionManager<SshServerContext> proxyConnections = new ConnectionManager<>("proxyConnections");
	private ConnectionManager<SshClientContext> callbackConnections = new ConnectionManager<>("callbackConnections");
	
	protected String BANNER = 
			"   _           _             _   _           \r\n" + 
			"  (_) __ _  __| | __ _ _ __ | |_(_)_   _____ \r\n" + 
			"  | |/ _` |/ _` |/ _` | '_ \\| __| \\ \\ / / _ \\\r\n" + 
			"  | | (_| | (_| | (_| | |_) | |_| |\\ V /  __/\r\n" + 
			" _/ |\\__,_|\\__,_|\\__,_| .__/ \\__|_| \\_/ \\___|\r\n" + 
			"|__/                  |_|                    \r\n" + 
			"==============================================";
	
	protected abstract String getCallbackIdentifier();
	
	@Override
	public SshClientContext createContext(SshEngineContext daemonContext, SocketChannel sc, SSHProxyInterface iface)
			throws IOException, SshException {

		// The nested factory makes an SshProxyContext for the interface and applies
		// configureServerContext to it, so every server context built through this client context
		// gets the same setup.
		SshClientContext clientContext = new SshProxyCallbackClientContext(daemonContext.getEngine(),  getCallbackIdentifier(), iface, new ProtocolContextFactory<SshServerContext>() {

			@Override
			public SshServerContext createContext(SshEngineContext daemonContext, SocketChannel sc) throws IOException, SshException {
				SshProxyContext serverContext = new SshProxyContext(daemonContext.getEngine(), iface);
				configureServerContext(serverContext);
				return serverContext;
			}
			
			
		});
		
		clientContext.setConnectionManager(callbackConnections);
		clientContext.addAuthenticator(new MutualCallbackAuthenticator(callbackService));
		clientContext.addStateListener(new ClientStateListener() {
			
			@Override
			public void disconnected(SshConnection con) {
				// Only callbacks for this identifier are unregistered. The first eight characters,
				// "SSH-2.0-" in an SSH-2.0 identification string, are skipped, and the rest must
				// start with getCallbackIdentifier(). For example, with identifier X,
				// "SSH-2.0-X_1.0" matches.
				if(con.getRemoteIdentification().substring(8).startsWith(getCallbackIdentifier())) {
					SSHProxyCallbackInterfaceFactory.this.onCallbackClientDisconnected(con);
				}
			}
		});
		
		clientContext.addGlobalRequestHandler(new GlobalRequestHandler<SshClientContext>() {

			@Override
			public String[] supportedRequests() {
				return new String[] { "memo@elvevik.com" };
			}

			@Override
			public boolean processGlobalRequest(GlobalRequest request, ConnectionProtocol<SshClientContext> connection,
					boolean wantreply, ByteArrayWriter out) throws GlobalRequestHandlerException {
				
				if("memo@elvevik.com".equals(request.getName())) {
					// Registration runs inside the tenant context from tryAsTenant, which
					// try-with-resources closes when it ends; the request data is decoded as a
					// string memo.
					try(SSHDHelper.UserSpecContext ctx = proxyHelper.tryAsTenant(connection.getConnection())) {
						String memo = ByteArrayReader.decode(request.getData());
						if(LOG.isInfoEnabled()) {
							LOG.info("Callback client {} registered with memo `{}`", connection.getUUID(), memo);
						}
						
						callbackService.registerCallbackClient(connection.getConnection(), memo);
						
					} catch (Throwable e) {
						if(LOG.isDebugEnabled()) {
							LOG.error("Failed to register callback client.", e);
						} else {
							LOG.error("Failed to register callback client. {} ", e.getMessage());
						}
					}
					return false;
				}
				else {
					return false;
				}
			}
		});
		
		// Called last, so a subclass can override anything set above.
		configureCallbackContext(clientContext);
		
		return clientContext;
	}

	public ConnectionManager<SshServerContext> getProxyConnections() {
		return proxyConnections;
	}
	
	public ConnectionManager<SshClientContext> getCallbackConnections() {
		return callbackConnections;
	}
	
	protected void configureCallbackContext(SshClientContext clientContext) {
	}
	
	protected void onCallbackClientDisconnected(SshConnection con) {
		LOG.info("Callback client {} disconnected", con.getUsername());
		callbackService.unregisterCallbackClient(con.getUUID());		
	}
	
	protected void configureServerContext(SshServerContext ctx) throws IOException, SshException  {
		
		// The mechanism factory is set before configureServerAuthentication, so the hook runs with
		// it already in place. ProxyChannelFactory is the starting channel factory, and
		// setupVirtualShellConnection replaces it after authentication.
		ctx.setAuthenicationMechanismFactory(new DefaultAuthenticationMechanismFactory());
		configureServerAuthentication(ctx);
		ctx.setChannelFactory(new ProxyChannelFactory());
		createServerKeys(ctx);
		ctx.setConnectionManager(proxyConnections);
		ctx.addStateListener(new ServerConnectionStateListener() {
			
			@Override
			public void authenticationComplete(SshConnection con) {
				// The choice is made under the user context from tryAs, closed after setup.
				// Connections where hasProxiedConnection is true get the virtual shell, and all
				// others are prepared for proxying.
				try(SSHDHelper.UserSpecContext ctx = proxyHelper.tryAs(con)) {
					
					if(proxyHelper.hasProxiedConnection(con)) {
						setupVirtualShellConnection(con);
					} else {
						setupProxyConnection(con);
					}					
				} 
			}
		});
	}
	
	protected void configureServerAuthentication(SshServerContext ctx) {
	}
	
	protected abstract void createServerKeys(SshServerContext ctx) throws IOException, SshException;
	
	protected void setupVirtualShellConnection(SshConnection con) {
		try {
			SshServerContext serverContext = (SshServerContext) con.getContext();
			serverContext.setChannelFactory(proxyVirtualSessionFactory);
			serverContext.setPolicy(VirtualSessionPolicy.VirtualSessionPolicyBuilder.create().withWelcomeText(getWelcomeText()).build());
			serverContext.getPolicy(FileSystemPolicy.class).setFileFactory(new FileFactory() {
	
				@SuppressWarnings("rawtypes")
				@Override
				public AbstractFileFactory<?> getFileFactory(SshConnection con) throws IOException, PermissionDeniedException {
					String uri = "ram:///" + con.getUsername();
					return new VirtualFileFactory(new VirtualMountTemplate("/", uri, new VFSFileFactory(uri), false));
				}
				
			});
			
		} catch(IllegalArgumentException e) {
			// Settings rejected with IllegalArgumentException are rethrown as
			// IllegalStateException with the same message and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	protected abstract String getWelcomeText();
	
	protected void setupProxyConnection(SshConnection con) {
		
		// The future is stored before the client is looked up, so the queued task below can read
		// it from the connection; it completes true once "sshClient" is set.
		ProxyConnectionFuture future = new ProxyConnectionFuture();
		con.setProperty("sshContext", future);

		Callback client =  proxyHelper.getCallback(con);
		if(Objects.nonNull(client)) {
			// An existing callback supplies the transport: the client is built over its connection
			// and is ready at once.
			con.setProperty("sshClient", SshClient.SshClientBuilder.create(client.getConnection()).build());
			future.done(true);
		} else {
			// Without a callback, the device connection is made in a task on the connection; a
			// missing future or device throws IllegalStateException from the task.
			con.addTask(new ConnectionAwareTask(con) {
				
				@Override
				protected void doTask() throws Throwable {
					
					ProxyConnectionFuture future = (ProxyConnectionFuture) con.getProperty("sshContext");
					if(Objects.isNull(future)) {
						throw new IllegalStateException("No proxy connection future in connection attributes");
					}
					
					SSHDevice proxy = proxyHelper.getProxy(con);
					if(Objects.isNull(proxy)) {
						throw new IllegalStateException("No proxied device in connection attributes");
					}
					
					doConnect(proxy, future);
				}

				private void doConnect(SSHDevice device, ProxyConnectionFuture future) {
					try {
						SshClient ssh = deviceService.createClient(device, true);
						con.setProperty("sshClient", ssh);
						future.done(true);
					} catch (IOException | SshException e) {
						// IO and SSH failures only complete the future with false, leaving
						// "sshClient" unset.
						future.done(false);
					}
				}
			});
		}
		
	}

	/**
	 * Final, so subclasses keep looking up the spec by the connection's user name.
	 */
	public final UserSpec userSpec(SshConnection con) {
		return userSpec(con.getUsername());
	}
}
