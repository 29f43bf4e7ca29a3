/*
 * Defines the OAuth2 scope "sshteam-authorize" as a Spring component with the "sshAccessPolicies"
 * bundle. Granting it requires the ManagePermanentDeviceAuthorization permission, and
 * verifyPermissions checks this however it is called.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.oauth2.OAuth2Request;
import com.elvevik.api.auth.oauth2.OAuth2Scope;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OAuth2AuthorizeDeviceScope implements OAuth2Scope {

	public static final String OAUTH_REDIRECT_URI = "oAuthAuthorizationRedirectURI";

	@Autowired
	private AuthenticationService authenticationSerivce;
	
	@Autowired
	private AuthenticationPolicyService policyService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Override
	public String getId() {
		return "sshteam-authorize";
	}

	@Override
	public String getBundle() {
		return "sshAccessPolicies";
	}

	@Override
	public void verifyPermissions(Optional<OAuth2Request> oauthRequest, User user) throws AccessDeniedException {
		// Neither argument is consulted; only the permission service decides, and it throws
		// AccessDeniedException to refuse.
		permissionService.assertAllPermission("ManagePermanentDeviceAuthorization");
	}

}
