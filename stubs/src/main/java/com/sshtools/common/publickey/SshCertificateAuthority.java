/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): signs OpenSSH certificates
 * with a certificate authority's key, by Apache MINA SSHD.
 */
package com.sshtools.common.publickey;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.sshd.certificate.OpenSshCertificateBuilder;

public class SshCertificateAuthority {

	public static final int SSH_CERT_TYPE_USER = 1;

	/**
	 * A certificate of the type (1 user, 2 host) for the key, valid from now for the validity in
	 * the Calendar field unit (e.g. Calendar.MINUTE), signed by the CA key.
	 */
	public static OpenSshCertificate generateCertificate(SshPublicKey key, long serial, int type, String keyId,
			List<String> principals, int validity, int validityUnit, TimeZone timezone, List<CriticalOption> criticalOptions,
			List<CertificateExtension> extensions, SshKeyPair caKey) throws SshException {
		var from = Calendar.getInstance(timezone);
		var to = (Calendar) from.clone();
		to.add(validityUnit, validity);
		var builder = type == SSH_CERT_TYPE_USER ? OpenSshCertificateBuilder.userCertificate()
				: OpenSshCertificateBuilder.hostCertificate();
		builder.publicKey(key.getJCEPublicKey()).serial(serial).id(keyId).principals(principals)
				.validAfter(from.toInstant()).validBefore(to.toInstant());
		criticalOptions.forEach(o -> builder.criticalOption(o.getName(), o.getData()));
		extensions.forEach(e -> builder.extension(e.getName(), e.getData()));
		try {
			return new OpenSshCertificate(builder.sign(caKey.toKeyPair()));
		} catch (Exception e) {
			throw new SshException(e);
		}
	}
}
