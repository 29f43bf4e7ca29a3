/*
 * Creates and lists CA key pairs and, as a tenant hook, seeds each tenant. On a new schema
 * initializeTenant makes one RSA and one ED25519 CA. On every call it also adds an SSH login
 * policy granted to the everyone role, but only when no policy named sshLoginPolicy exists.
 * generateCA builds a key pair, encodes the private key with a random passphrase and saves the
 * entity.
 */
package com.elvevik.plugins.sshteam.config;

import com.elvevik.api.app.App;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.plugins.sshteam.policy.SSHLoginPolicy;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateAuthorityServiceImpl implements CertificateAuthorityService, TenantAware {

	@Autowired
	private TenantAwareObjectDatabase<CertificateAuthority> certDatabase; 
	
	@Autowired
	private AuthenticationPolicyService policyService;
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		// Only new schemas get default CAs, so initializing an existing tenant again adds no
		// duplicate keys.
		if(newSchema) {
			generateCA(tenant, "Default RSA", KeyAlgorithm.RSA);
			generateCA(tenant, "Default ED25519", KeyAlgorithm.ED25519);
		}
		
		if(!policyService.hasPolicy("sshLoginPolicy")) {
			var sshlogin = new SSHLoginPolicy();
			sshlogin.setName("SSH Key Sign Policy");
			sshlogin.getRoles().add(App.bean(RoleService.class).getEveryoneRole());
			sshlogin.setWeight(999998);
			sshlogin.setSystem(true);
			policyService.saveOrUpdate(sshlogin);
		}
	}
	
	@Override
	public CertificateAuthority generateCA(Tenant tenant, String name, KeyAlgorithm algorithm) {
		
		var ca = new CertificateAuthority();
		
		try {
			var pair = SshKeyPairGenerator.generateKeyPair(algorithm.getAlgorithm(), algorithm.getBits());
			// The 32-character random passphrase is stored on the entity next to the private key
			// it encodes.
			var passphrase = Utils.generateRandomAlphaNumericString(32);
			
			ca.setName(name);
			ca.setEnabled(Boolean.TRUE);
			ca.setAlgorithm(algorithm);
			ca.setPrivateKey(SshKeyUtils.getFormattedKey(pair, passphrase));
			ca.setPrivateKeyPassphrase(passphrase);
			// The public key's comment names the tenant it belongs to.
			ca.setPublicKey(SshKeyUtils.getFormattedKey(pair.getPublicKey(), String.format("Certificate Authority Key for %s", tenant.getName())));
			ca.setFingerprint(SshKeyUtils.getFingerprint(pair.getPublicKey()));
			certDatabase.saveOrUpdate(ca);
			return ca;
		} catch (IOException | SshException e) {
			// Generation or encoding failures become an unchecked IllegalStateException before the
			// save, so nothing is stored and callers need not declare them.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	@Override
	public Iterable<CertificateAuthority> trustedKeys() {
		// Only enabled CAs are listed; the controller sends their public keys to joining servers.
		return certDatabase.list(CertificateAuthority.class, SearchField.eq("enabled", true));
	}

}
