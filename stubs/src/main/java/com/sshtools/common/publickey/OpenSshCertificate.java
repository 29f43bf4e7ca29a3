/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): an OpenSSH certificate, held
 * as Apache MINA SSHD's, encoded and written as its "type-cert-v01@openssh.com" key.
 */
package com.sshtools.common.publickey;

import com.sshtools.common.ssh.components.jce.JavaPublicKey;

public class OpenSshCertificate extends JavaPublicKey {

	public OpenSshCertificate(org.apache.sshd.common.config.keys.OpenSshCertificate certificate) {
		super(certificate);
	}
}
