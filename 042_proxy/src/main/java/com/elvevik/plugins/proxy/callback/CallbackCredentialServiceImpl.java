/*
 * Stores callback credentials and supplies the keys for mutual key authentication of connecting
 * agents. Every connection is offered the same vendor key pair, kept encrypted in the singleton
 * CallbackConfiguration. Each agent's public key is looked up by its username in the credential
 * collection. The vendor pair is generated when a system or tenant schema is first created, and
 * registration swaps a matching name and access code for the agent's public key before issuing a
 * fresh code.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CallbackCredentialServiceImpl extends AbstractUUIDObjectServceImpl<CallbackCredential> implements CallbackCredentialService, TenantAware {

	static Logger log = LoggerFactory.getLogger(CallbackCredentialServiceImpl.class);

	@Autowired
	private SingletonObjectDatabase<CallbackConfiguration> configurationService; 
	
	@Autowired
	private TenantAwareObjectDatabase<CallbackCredential> objectDatabase;
	
	@Override
	protected void beforeSave(CallbackCredential credential) {
		// Only a blank code is replaced, so a code entered by hand is kept, upper-cased to match lookups.
		if(StringUtils.isBlank(credential.getAccessCode())) {
			credential.setAccessCode(Utils.generateRandomAlphaNumericString(6).toUpperCase());
		} else {
			credential.setAccessCode(credential.getAccessCode().toUpperCase());
		}
	}

	/**
	 * Ignores the connection: the vendor private key is decrypted with its stored passphrase on
	 * each call, and read or passphrase failures surface as an unchecked IllegalStateException.
	 */
	@Override
	public SshKeyPair getPrivateKey(SshConnection con) {
		try {
		
			var config = configurationService.getObject(CallbackConfiguration.class);
			return SshKeyUtils.getPrivateKey(config.getVendorKey(), config.getVendorKeyPassphrase());
			
		} catch (IOException | InvalidPassphraseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} 
	}

	/**
	 * Finds the credential whose name equals the connection's username and parses its stored key.
	 * Any lookup or parse failure returns null, and it is logged, at error level, only when debug
	 * logging is on.
	 */
	@Override
	public SshPublicKey getPublicKey(SshConnection con) {
		
		try {
			
			var creds = objectDatabase.get(CallbackCredential.class,
					SearchField.eq("name", con.getUsername())
				);
			return SshKeyUtils.getPublicKey(creds.getPublicKey());
			
		} catch (RepositoryException | ObjectException | IOException e) {
			if(log.isDebugEnabled()) {
				log.error("Failed to get callback public key: {}", e.getMessage());
			}
			return null;
		}
		

	}



	@Override
	public void initializeSystem(boolean newSchema) {
		// Only a new schema gets a key, so an existing vendor key is not replaced on later
		// startups.
		if(newSchema) {
			generateVendorKey();
		}
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		if(newSchema) {
			generateVendorKey();
		}
	}

	/**
	 * Creates an ed25519 pair and encrypts the private half with a random 32-character passphrase.
	 * It then saves the encrypted key, the passphrase and the formatted public key to the
	 * configuration.
	 */
	private void generateVendorKey() {
		
		if(log.isInfoEnabled()) {
			log.info("Generating vendor key for tenant {}", getCurrentTenant().getName());
		}
		
		var config = configurationService.getObject(CallbackConfiguration.class);

		try {
			var pair = SshKeyPairGenerator.generateKeyPair("ed25519");
			String passphrase = Utils.generateRandomAlphaNumericString(32);
			config.setVendorKey(SshKeyUtils.getFormattedKey(pair, passphrase));
			config.setVendorKeyPassphrase(passphrase);
			config.setPublicKey(SshKeyUtils.getFormattedKey(pair.getPublicKey(), ""));
			configurationService.saveObject(config);
			
			if(log.isInfoEnabled()) {
				log.info("Vendor key generated");
			}
			
		} catch (IOException | SshException e) {
			log.error("Failed to generate vendor key", e);
			// The cause is logged just above, because the thrown exception carries only the
			// message.
			throw new IllegalStateException("Failed to generate callback vendor key");
		}
		

	}

	@Override
	protected Class<CallbackCredential> getResourceClass() {
		return CallbackCredential.class;
	}

	@Override
	public void registerCredentials(String agentName, String accessCode, String publicKey) throws IOException {
		// Both fields must match. The code is upper-cased the same way beforeSave stores it, so an
		// agent sending ab12cd matches a stored AB12CD.
		var creds = objectDatabase.get(CallbackCredential.class,
				SearchField.eq("name", agentName),
				SearchField.eq("accessCode", accessCode.toUpperCase())
			);
		
		var key = SshKeyUtils.getPublicKey(publicKey);
		creds.setPublicKey(SshKeyUtils.getFormattedKey(key, agentName));
		// Replaces the code after use, so the same code cannot register a key again.
		creds.setAccessCode(Utils.generateRandomAlphaNumericString(6).toUpperCase());
		objectDatabase.saveOrUpdate(creds);
		
	}

}
