/*
 * Wraps a JCA certificate and gives its validity dates and its subject and issuer names. Each name
 * getter parses the principal's DER encoding into a Bouncy Castle X500Name again and wraps it in a
 * new X500NameEntity.
 */
package com.elvevik.plugins.certificates;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * The parts of an X.509 certificate that the pages and the monitor show.
 */
public class ParsedCertificate {

	private final X509Certificate certificate;

	public ParsedCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	public X500NameEntity getSubjectName() {
		return new X500NameEntity(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
	}

	public X500NameEntity getIssuerName() {
		return new X500NameEntity(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()));
	}
}
