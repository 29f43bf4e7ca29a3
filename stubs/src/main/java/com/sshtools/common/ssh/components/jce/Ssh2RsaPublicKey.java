/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components.jce): an RSA public key
 * over its JCE key.
 */
package com.sshtools.common.ssh.components.jce;

import com.sshtools.common.ssh.components.SshRsaPublicKey;

import java.security.PublicKey;

public class Ssh2RsaPublicKey extends JavaPublicKey implements SshRsaPublicKey {

	public Ssh2RsaPublicKey(PublicKey key) {
		super(key);
	}
}
