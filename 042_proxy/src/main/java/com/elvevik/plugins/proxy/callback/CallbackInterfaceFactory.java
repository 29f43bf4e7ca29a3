/*
 * Base for interface factories that handle callbacks of a given device and callback type.
 * Subclasses finish registering an incoming connection. This class reads a device's stored public
 * key, and decrypts its private key passphrase through EncryptionService before parsing the
 * private key.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.plugins.proxy.ProxyCallback;
import com.elvevik.plugins.proxy.SSHProxyCallbackInterfaceFactory;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class CallbackInterfaceFactory<
	DEV extends CallbackDevice, 
	CBCK extends ProxyCallback
	>  extends SSHProxyCallbackInterfaceFactory {

	@Autowired
	private EncryptionService encryptionService;
	
	public abstract CBCK completeRegistration(SshConnection con, String name, CallbackOrigin origin);

	/**
	 * Throws unless a subclass overrides it, so callers must expect UnsupportedOperationException.
	 */
	public DEV createFallbackDevice(String agentName, SshConnection con) {
		throw new UnsupportedOperationException();
	}

	public SshPublicKey getPublicKey(SshConnection con, CallbackDevice device) throws IOException {
		return SshKeyUtils.getPublicKey(device.getPublicKey());
	}

	public SshKeyPair getPrivateKey(SshConnection con, CallbackDevice device)
			throws IOException, InvalidPassphraseException {
		// The stored passphrase is encrypted and must be decrypted first for the key to load.
		var secret = encryptionService.decrypt(device.getPrivateKeyPassphrase());
		return SshKeyUtils.getPrivateKey(device.getPrivateKey(), secret);
	}	
}
