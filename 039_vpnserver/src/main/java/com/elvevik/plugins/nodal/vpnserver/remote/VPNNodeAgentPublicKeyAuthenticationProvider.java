/*
 * Authenticates SSH public-key logins from VPN node agents by accepting the offered key only when
 * it equals the stored public key of the node agent device named in the connection's spec. The
 * check runs inside a user and tenant context opened from the connection, and it refuses any login
 * while the VPN mode is ON_PREM. On success it disconnects any agent connection already attached
 * for that device and stores the device on the new connection for later handlers. Every failure,
 * thrown or not, ends in a false result.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.proxy.SSHProxyHelper;
import com.sshtools.common.auth.AbstractPublicKeyAuthenticationProvider;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VPNNodeAgentPublicKeyAuthenticationProvider extends AbstractPublicKeyAuthenticationProvider {

	private static Logger LOG = LoggerFactory.getLogger(VPNNodeAgentPublicKeyAuthenticationProvider.class); 
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@AutowiredExtension
	private SSHDeviceService sshDeviceService;
	
	@AutowiredExtension
	private SSHProxyHelper helper;
	
	@Override
	public boolean isAuthorizedKey(SshPublicKey key, SshConnection con) throws IOException {
		
		var fullUsername = con.getUsername();
		LOG.info("VPN node agent authentication for {}", fullUsername);
		
		// The context is closed when this block ends, including after the early true return.
		try(var ctx = helper.tryAs(con)) {
			
			LOG.info("Now in context of user {} in tenant {}", ctx.user().get().getName(), ctx.tenant().map((ten) -> ten.getName()).orElse("<none>"));

			var mode = nodeAgentService.resolveMode();
			// The thrown exception is caught below, so ON_PREM mode rejects the key instead of
			// failing the handshake.
			if(mode == VPNConfiguration.VPNMode.ON_PREM) {
				throw new UnsupportedOperationException("VPN mode " + mode + " prevents use of the SSH interface.");
			}
			
			var na = sshDeviceService.getDevice(ctx.spec().device(), VPNNodeAgent.class);

			// The stored key is parsed from its text form before comparing; a missing device
			// rejects the key.
			if(na != null && SshKeyUtils.getPublicKey(na.getPublicKey()).equals(key)) {		
					
				// Dropping the earlier connection leaves only the newly authenticated one attached
				// for this agent.
				nodeAgentService.getAttachedNodeAgent(na).ifPresent(cd -> {
					LOG.info("Disconnecting stale node agent.");
					cd.getConnection().disconnect();
				});
				
				con.setProperty("vpnNodeAgents", na);
			
				LOG.info("Attached node agent, waiting for unix domain socket");
				return true;
			}
			
			LOG.info("Not a VPN node agent key. Got {}", key.getFingerprint());
		} catch (Exception e) {
			// The stack trace is logged only at debug level; otherwise just the message.
			if(LOG.isDebugEnabled())
				LOG.error("Failed to check VPN node agent public keys.", e);
			else {
				LOG.error("Failed to check VPN node agent public keys. {}", e.getMessage());
			}
		}
		
		return false;
	
	}

}
