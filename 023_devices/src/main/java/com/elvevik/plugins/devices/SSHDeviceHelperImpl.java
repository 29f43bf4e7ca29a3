/*
 * Opens SSH clients to a device using a client context built from the SSH service engine and the
 * device's security level. It tries key-pair authentication first when a private key is stored,
 * then the password. Stored secrets are decrypted through the encryption service before use. A
 * client left unauthenticated is closed and an IOException is thrown. The connector wraps the same
 * method for terminal sessions and always checks host keys.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.plugins.sshd.SSHDService;
import com.elvevik.plugins.term.SshClientConnector;
import com.elvevik.plugins.term.TerminalConnectionServiceImpl;
import com.sshtools.client.KeyPairAuthenticator;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SSHDeviceHelperImpl implements SSHDeviceHelper {

	static Logger log = LoggerFactory.getLogger(TerminalConnectionServiceImpl.class);
	
	@Autowired
	private EncryptionService encryptionService; 
	
	@Autowired
	private SSHDService sshdService;
	
	@Override
	public SshClient createClient(SSHDevice device, boolean verifyHostKey) throws IOException, SshException {
			
		// The context is built first because it holds the optional host key verifier and is passed
		// to the client builder.
		SshClientContext c = new SshClientContext(sshdService.getEngine(), device.getSecurityLevel());
		
		if(log.isInfoEnabled()) {
			log.info("Connecting to SSH server {}:{}", device.getHostToConnect(), device.getPortToConnect());
		}
		
		if(verifyHostKey) {
			c.setHostKeyVerification(new SSHDeviceHostKeyVerification(device));
		}
		
		var ssh = SshClient.SshClientBuilder.create()
				.withTarget(device.getHostToConnect(), device.getPortToConnect())
				.withUsername(device.getUsername())
				.withSshContext(c)
				.build();
		
		if(StringUtils.isNotBlank(device.getPrivateKey())) {
			try {
				// The passphrase is decrypted before the key is parsed. A bad passphrase or a read
				// error is only logged, and the password path is tried next.
				SshKeyPair pair = SshKeyUtils.getPrivateKey(device.getPrivateKey(), 
						encryptionService.decrypt(device.getPassphrase()));
				// The 30000L timeout gives authentication 30 seconds.
				if(ssh.authenticate(new KeyPairAuthenticator(pair), 30000L)) {
					return ssh;
				}
			} catch (IOException | InvalidPassphraseException e) {
				log.error("Unexpected public key authentiation failure for SSH device {}", device.getName());
			}
		}
		
		if(StringUtils.isNotBlank(device.getPassword())) {
			if(ssh.authenticate(new PasswordAuthenticator(
					encryptionService.decrypt(device.getPassword())), 30000L)) {
				return ssh;
			}
		}
		
		if (log.isInfoEnabled()) {
			log.error("Device authentication details may need to be updated for {}", device.getName());
		}
		
		// This is reached when both attempts failed or were skipped. Closing the client here
		// releases the connection before the exception propagates.
		if(!ssh.isAuthenticated()) {
			ssh.close();
			throw new IOException("Device connection could not be authenticated!");
		}
		
		return ssh;
	}
	
	@Override
	public SshClientConnector createConnector(SSHDevice device) {

		return new SshClientConnector() {
			
			@Override
			public SshClient connect(String sessionId) throws IOException, SshException {
				// The sessionId is ignored, so each call opens a new client with host key
				// verification turned on.
				return createClient(device, true);
			}

			@Override
			public boolean isDisconnectOnClose() {
				return true;
			}

			@Override
			public String getConnectionInfo(String sessionId) {
				return String.format("%s on %s", device.getUsername(), device.getHostToConnect());
			}
		};
	}


}
