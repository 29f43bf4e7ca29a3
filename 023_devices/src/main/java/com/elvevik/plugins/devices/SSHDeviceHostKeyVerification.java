/*
 * Decides whether an SSH connection to a device may go on by trust on first use against
 * SSHDevice.hostKey. The tenant current at construction is captured, and the first key seen is
 * written back through SSHDeviceService under that tenant. Every later key is compared with the
 * stored one.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.sshtools.common.knownhosts.HostKeyVerification;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a device's host key: the key of the first connection is kept on the device, and a later
 * connection is accepted only where the host shows the same key.
 */
public class SSHDeviceHostKeyVerification implements HostKeyVerification {

	static Logger log = LoggerFactory.getLogger(SSHDeviceHostKeyVerification.class);

	private final SSHDevice device;
	private final Tenant tenant;

	public SSHDeviceHostKeyVerification(SSHDevice device) {
		this.device = device;
		// Captured now because verifyHost saves with executeAs(tenant), so the save lands in this
		// tenant whatever tenant is current when the key arrives.
		this.tenant = App.bean(TenantService.class).getCurrentTenant();
	}

	@Override
	public boolean verifyHost(String host, SshPublicKey pk) throws SshException {
		try {
			// Blank as well as null counts as no key yet, so the first key offered is accepted and
			// kept.
			if (StringUtils.isBlank(device.getHostKey())) {
				device.setHostKey(SshKeyUtils.getOpenSSHFormattedKey(pk));
				App.bean(TenantService.class).executeAs(tenant, () -> {
					App.bean(SSHDeviceService.class).saveOrUpdate(device);
					return null;
				});
				log.info("Keeping host key {} of device {}", pk.getFingerprint(), device.getName());
				return true;
			}
			// Parses the stored OpenSSH text back to a key and compares it with the offered one;
			// stored text that does not parse raises IOException, which is rethrown as
			// SshException.
			if (SshKeyUtils.getPublicKey(device.getHostKey()).equals(pk)) {
				return true;
			}
			log.error("Host key {} of {} is not the known host key of device {}", pk.getFingerprint(), host, device.getName());
			return false;
		} catch (IOException e) {
			throw new SshException(e);
		}
	}
}
