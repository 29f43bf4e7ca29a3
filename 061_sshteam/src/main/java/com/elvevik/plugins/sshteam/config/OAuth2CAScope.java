/*
 * Declares the OAuth2 scope sshteam-ca-authority that the join endpoint requires, using the CA
 * resource key as its bundle.
 */
package com.elvevik.plugins.sshteam.config;

import com.elvevik.api.auth.oauth2.OAuth2Scope;

import org.springframework.stereotype.Component;

@Component
public class OAuth2CAScope implements OAuth2Scope {

	@Override
	public String getId() {
		return "sshteam-ca-authority";
	}

	@Override
	public String getBundle() {
		return CertificateAuthority.RESOURCE_KEY;
	}

}
