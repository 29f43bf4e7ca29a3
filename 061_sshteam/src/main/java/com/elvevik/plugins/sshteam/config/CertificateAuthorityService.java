/*
 * Contract for listing the CA keys trusted by joining servers and for creating a tenant's CA key
 * pair.
 */
package com.elvevik.plugins.sshteam.config;

import com.elvevik.api.tenant.Tenant;

public interface CertificateAuthorityService {

	Iterable<CertificateAuthority> trustedKeys();

	CertificateAuthority generateCA(Tenant tenant, String name, KeyAlgorithm algorithm);

}
