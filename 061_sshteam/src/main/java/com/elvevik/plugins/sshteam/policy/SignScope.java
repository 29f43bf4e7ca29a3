/*
 * Defines the OAuth2 scope "sshteam-sign". The scope is refused to a user who already holds as
 * many unexpired tokens with this scope as the license tier allows.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.app.J;
import com.elvevik.api.auth.oauth2.OAuth2Request;
import com.elvevik.api.auth.oauth2.OAuth2Scope;
import com.elvevik.api.auth.oauth2.OAuth2TokenService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.user.User;
import com.elvevik.plugins.features.LicenseConfigurationService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SignScope implements OAuth2Scope {

	@Autowired
	private OAuth2TokenService tokenService;

	@Override
	public String getId() {
		return "sshteam-sign";
	}

	@Override
	public void verifyPermissions(Optional<OAuth2Request> oauthRequest, User principal)
			throws AccessDeniedException {

		if(!verifyPermanentDeviceCount(principal)) {
			throw new AccessDeniedException("Permanent device authorization limit reached for this user");
		}
	}

	/**
	 * Counts the user's tokens that list this scope and have not yet expired, then compares that
	 * count with the limit for the license tier.
	 */
	private boolean verifyPermanentDeviceCount(User user) {
		var licenseService = J.b(LicenseConfigurationService.class);
		var licenseTier = licenseService.getLicensedFeatureGroup();
		
		// Get count of currently AUTHORIZED sign device permissions for this user
		
		var tokenCount = tokenService.countTable(
				SearchField.eq("owner.uuid", user.getUuid()), 
				SearchField.gt("expires", System.currentTimeMillis()),					
				SearchField.in("scopes", getId())
			);
		
		// A limit of -1 means unlimited. FREE allows 1, an evaluation PROFESSIONAL license allows
		// 1 and a full PROFESSIONAL license allows 5; any other tier stays unlimited.
		var limit = -1;
		
		switch(licenseTier) {
		case FREE:
			limit = 1;
			break;
		case PROFESSIONAL:
			if(licenseService.isEvaluation()) {
				limit = 1;
			} 
			else
			{
				limit = 5;
			}
			break;
		default:
			break;
		}
		
		// Allowed only while the count is below the limit. Example: full PROFESSIONAL with 5 live
		// tokens gives 5 >= 5, so this returns false and the scope is refused.
		return !(limit > -1 && tokenCount >= limit);
	}


}
