package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.user.User;
import com.elvevik.plugins.winlogin.computers.UserInfo;

/**
 * Server side of the Windows credential provider. It resolves logon policies, decides whether a
 * second factor prompt is needed, and serves user information keyed by username and password part
 * hash.
 */
public interface CredentialProviderService {
	
	/**
	 * Generate a comma delimited list of the local policies the user
	 * is permitted on a Windows computer, such as local administrator
	 * and remote desktop user.
	 * 
	 * @param user user
	 * @return local user permissions
	 */
	String generateLocalPolicies(User user);
	
	/**
	 * Resolve the windows logon scheme given the correct scheme name 
	 * and current user. If the user is specified, the policy assigned to
	 * the user will be considered first. If no policy is found, or no user
	 * is supplied, then the default policy will be used.
	 * 
	 * @param scheme scheme
	 * @param user user
	 * @return resolved policy
	 */
	AuthenticationPolicy resolveWindowsScheme(String scheme, User user);
	
	/**
	 * For the given scheme, username and password hash, determine if a 
	 * login prompt will be required.
	 * 
	 * @param scheme encoded scheme
	 * @param username username
	 * @param passwordPartHash password hash
	 * @return login prompt requirement
	 */
	boolean requiresLoginPrompt(String scheme, String username, String passwordPartHash);
	
	/**
	 * Cache user information
	 * 
	 * @param userInfo user info
	 */
	void cacheUserInfo(UserInfo userInfo);
	
	/**
	 * Get user information. In some cases where available, a cached copy of the result
	 * is returned.
	 * 
	 * @param username username
	 * @param partHash part hash
	 * @return user information
	 */
	UserInfo getUserInfo(String username, String partHash);
}
