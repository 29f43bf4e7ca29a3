package com.elvevik.plugins.proxy;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.proxy.callback.ConnectedCallback;
import com.elvevik.plugins.sshd.SSHDHelper;
import com.sshtools.common.auth.AbstractPublicKeyAuthenticationProvider;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProxyPublicKeyAuthenticationProvider extends AbstractPublicKeyAuthenticationProvider {
	
	private static Logger LOG = LoggerFactory.getLogger(ProxyPublicKeyAuthenticationProvider.class);

	@Autowired
	@Qualifier("defaultPkAuthentication")
	private AbstractPublicKeyAuthenticationProvider pkAuthentication;

	@Autowired
	private CallbackService callbackService; 

	@Autowired
	private SSHProxyHelper helper; 
	
	@Override
	public boolean isAuthorizedKey(SshPublicKey key, SshConnection con) throws IOException {
		// Full username uses delimiter tokens to work out where the request should be proxied
		String fullUsername = con.getUsername();
		boolean callbackAuthenticated = false;
		LOG.info("Proxy public key auth checking for {}", fullUsername);
		try {
			try(SSHDHelper.UserSpecContext spec = helper.tryAs(con)) {
				// An empty user makes get() throw, and the outer catch turns that into false.
				LOG.info("Now in context of user {} in tenant {}", spec.user().get().getName(), spec.tenant().map(Tenant::getName).orElse("<none>"));
				/*
				 * First check if this is the callback device public key. If it is, we can just
				 * setup a proxied connection and say no more.
				 */
				CallbackDevice cb = callbackService.setupCallbackDeviceConnection(spec.spec().device(), con);
				if(cb != null) {
					ConnectedCallback cd = (ConnectedCallback) callbackService.getConnectedCallbackByDevice(cb);
					// Callback keys are single use: a matching fingerprint is removed from the
					// allowed set before the connection is proxied.
					if (cd.getAllowedKeys().contains(key.getFingerprint())) {
						LOG.info("Fingerprint matches, allowing {}", key.getFingerprint());
						cd.getAllowedKeys().remove(key.getFingerprint());
						callbackService.setupProxiedConnection(con);
						con.setUsername(spec.spec().username());
						callbackAuthenticated = true;
						return true;
					}
				}

				// Normal connection, check against the public key authenticator
				LOG.info("Now checking default public key auth for user {}", spec.spec().username());
				
				// Real username (not username and/or username in tenant or device)
				con.setUsername(spec.spec().username());
				
				// The default authenticator sees the real username. The full token username is put
				// back before setupProxiedConnection, which works out the destination from it.
				if (pkAuthentication.isAuthorizedKey(key, con)) {
					LOG.info("Is authorized, setting up proxied connection");
					// Back to full username with tokens for proxied connection
					con.setUsername(fullUsername);
					callbackService.setupProxiedConnection(con);
					return true;
				} 
				
				LOG.info("Not a callback key or a default key");
			}
			return false;
		} catch (Exception e) {
			LOG.error("Failed to check proxy public keys.", e);
			return false;
		} finally {
			// This runs after every return, so the connection keeps the token username it
			// had on entry, except on the callback path that set the real name.
			if (!callbackAuthenticated) {
				con.setUsername(fullUsername);
			}
		}
	}
}
