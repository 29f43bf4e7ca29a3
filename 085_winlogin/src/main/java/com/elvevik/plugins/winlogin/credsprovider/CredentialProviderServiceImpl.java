/*
 * Backs the Windows credential provider: tenant setup, local policy lists, login prompt decisions
 * and two caches. initializeTenant ensures the two system roles exist and, when the credential
 * provider feature is enabled, the two default Windows policies. requiresLoginPrompt resolves the
 * policy for a scheme through resolveWindowsScheme and reports whether it demands a second factor,
 * while getUserInfo builds user data with generateLocalPolicies. Both caches expire after seven
 * days and are written only when the property elvevik.credsProvider.cache is true. Listeners
 * registered at startup clear them when a Windows policy is saved and drop a user's entries when
 * their password is set, reset or changed.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ApplicationProperties;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.permissions.Permissions;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.ChangePasswordEvent;
import com.elvevik.api.user.SetPasswordEvent;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.authentication.policies.events.PasswordResetEvent;
import com.elvevik.plugins.authentication.policies.reset.PasswordResetAuthenticationPolicy;
import com.elvevik.plugins.winlogin.WindowsLoginPolicy;
import com.elvevik.plugins.winlogin.WindowsRDPPolicy;
import com.elvevik.plugins.winlogin.computers.UserInfo;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Declares the two permission keys that the roles created in initializeTenant grant, and gates the
 * class as a professional licensed feature.
 */
@Permissions(keys = { CredentialProviderServiceImpl.LOCAL_ADMINISTRATION,  CredentialProviderServiceImpl.REMOTE_DESKTOP_USER})
@Service()
@LicensedFeature(group = FeatureGroup.PROFESSIONAL, value = CredentialProviderServiceImpl.CREDENTIAL_PROVIDER)
public class CredentialProviderServiceImpl implements CredentialProviderService, TenantAware, StartupAware {

	private static Logger log = LoggerFactory.getLogger(CredentialProviderService.class);
	
	public static final String AUTHENTICATION_SCHEME_RESOURCE_KEY = "winlogin";
	public static final String AUTHENTICATION_SCHEME_NAME = "Windows Login";
	public static final String RDP_SCHEME_RESOURCE_KEY = "winrdp";
	public static final String RDP_SCHEME_NAME = "Windows RDP Login";
	
	// Fixed UUIDs let initializeTenant find the roles again on each run; changing one means a new
	// role is created next time.
	public static final String LOCAL_ADMINS_ROLE_UUID = "eeed3352-b68b-493f-99b0-493755ac98e9";
	public static final String REMOTE_DESKTOP_ROLE_UUID = "5efbf53f-e67d-4ea9-b043-b624f408b0bb";

	public static final String LOCAL_ADMINISTRATION = "windows.localAdministrator";
	public static final String REMOTE_DESKTOP_USER = "windows.remoteDesktopUser";
	
	// The order here sets the order of entries in the string generateLocalPolicies returns.
	public static final String[] LOCAL_POLICIES = { LOCAL_ADMINISTRATION, REMOTE_DESKTOP_USER };
	
	public static final String DESKTOP_2FA = "Windows Desktop 2FA";
	public static final String CREDENTIAL_PROVIDER = "Windows Credential Provider";
	
	@Autowired
	private AuthenticationPolicyService policyService;
	
	@Autowired
	private RoleService roleService; 
	
	@Autowired
	private TemplateService templateService; 
	
	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private UserService userService; 
	
	@Autowired
	private CacheService cacheService; 
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	// Creates each role only when the lookup by UUID throws ObjectNotFoundException, so repeated
	// runs leave existing roles untouched; a role created here is a system role not given to all
	// users and carries a single permission.
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {

		try {
			roleService.getRoleByUUID(LOCAL_ADMINS_ROLE_UUID);
		} catch(ObjectNotFoundException e) {

			Role role = new Role();
			role.setUuid(LOCAL_ADMINS_ROLE_UUID);
			role.setName("Windows Local Administrators");
			role.setSystem(true);
			role.setAllUsers(false);
			role.setPermissions(Set.of(LOCAL_ADMINISTRATION));
			
			roleService.saveOrUpdate(role);
		}
		try {
			roleService.getRoleByUUID(REMOTE_DESKTOP_ROLE_UUID);
		} catch(ObjectNotFoundException e) {

			Role role = new Role();
			role.setUuid(REMOTE_DESKTOP_ROLE_UUID);
			role.setName("Remote Desktop Users");
			role.setSystem(true);
			role.setAllUsers(false);
			role.setPermissions(Set.of(REMOTE_DESKTOP_USER));
			
			roleService.saveOrUpdate(role);
		}
				
		// Default policies depend on the feature flag, while the roles above are created
		// regardless of it.
		if(((FeatureEnablementService)App.bean(FeatureEnablementService.class)).isEnabled(CREDENTIAL_PROVIDER)) {			
			createDefaultPolicies();
		}

	}

	// Each policy is created only when hasPolicy reports none under its key, and only then are
	// template creation and update switched off for that key. If the role UUID is missing,
	// getRoleByUUID fails and nothing here catches it, so the error propagates out of
	// initializeTenant.
	private void createDefaultPolicies() {
		
		if(!policyService.hasPolicy("windowsLoginPolicy")) {

			WindowsLoginPolicy winlogin = new WindowsLoginPolicy();
			winlogin.setName("Windows Login Policy");
			winlogin.getRoles().add(roleService.getRoleByUUID("2fd53f5d-d88c-45ce-af24-7f2d4b492629"));
			winlogin.setWeight(999999);
			winlogin.setSystem(true);
			
			policyService.saveOrUpdate(winlogin);
			
			templateService.disableCreation("windowsLoginPolicy");
			templateService.disableUpdate("windowsLoginPolicy");
		}
		
		if(!policyService.hasPolicy("windowsRdpPolicy")) {
			
			WindowsRDPPolicy rpdlogin = new WindowsRDPPolicy();
			rpdlogin.setName("Windows RDP Policy");
			rpdlogin.getRoles().add(roleService.getRoleByUUID("2fd53f5d-d88c-45ce-af24-7f2d4b492629"));
			rpdlogin.setWeight(999998);
			rpdlogin.setSystem(true);
			
			policyService.saveOrUpdate(rpdlogin);
			
			templateService.disableCreation("windowsRdpPolicy");
			templateService.disableUpdate("windowsRdpPolicy");
		}

	}

	// Runs as the given user: each key in LOCAL_POLICIES is asserted, a denial just skips it, and
	// granted keys are joined with commas. For a user with only remote desktop rights the result
	// is "windows.remoteDesktopUser"; with none it is an empty string.
	@Override
	public String generateLocalPolicies(User user) {
		
		StringBuffer buf = new StringBuffer();
		
		return permissionService.as(user, () -> {
			
			for(String policy : LOCAL_POLICIES) {
				try {
					permissionService.assertPermission(policy);
					if(buf.length() > 0) {
						buf.append(",");
					}
					buf.append(policy);
				} catch(AccessDeniedException e) {
				}
			}
			
			if(log.isInfoEnabled()) {
				log.info("{} has the following local policies: {}", user.getUsername(), buf.toString());
			}
			
			return buf.toString();
		});
	}
	
	// A cache hit is returned as stored; on a miss the UserInfo is built from the user record and
	// generateLocalPolicies but not stored, since only cacheUserInfo writes this cache.
	@Override
	public UserInfo getUserInfo(String username, String part) {
		
		Map<String,UserInfo> cache = getUserInfoCache();
		String cacheKey = generateCacheKey(username, part);
		
		UserInfo u = cache.get(cacheKey);
		if(Objects.isNull(u)) {
			User user = userService.getUser(username);
			u = UserInfo.from(user, generateLocalPolicies(user));
		}
		
		return u;
	}

	@Override
	public void cacheUserInfo(UserInfo u) {
		// Storing is off unless elvevik.credsProvider.cache is true. Lookups still read whatever
		// the cache holds.
		if(ApplicationProperties.getValue("elvevik.credsProvider.cache", false)) {
			var cache = getUserInfoCache();
			// Key is built from the same username and part hash that getUserInfo receives, so a
			// later lookup with those values hits.
			String cacheKey = generateCacheKey(u.getUsername(), u.getPasswordPartHash());
			cache.put(cacheKey, u);
		}
	}
	
	@Override
	public boolean requiresLoginPrompt(String scheme, String username, String passwordPartHash) {
		try {
			// A null or empty hash maps to "MISSING", so for user jdoe such calls share the key
			// "requiresLoginPrompt|jdoe|MISSING".
			var part = StringUtils.defaultIfEmpty(passwordPartHash, "MISSING");
			var cache = getMFARequiredCache();
			String cacheKey = generateSchemeCacheKey(scheme, username, part);
			// Reset and unlock schemes neither read nor write the cache, so they always go on to
			// the user lookup and the switch.
			if(!"passwordReset".equals(scheme) && !"accountUnlock".equals(scheme) && cache.containsKey(cacheKey)) {
				log.info("{} has cached result for requires login prompt [{}]", username, part);
				return cache.get(cacheKey);
			}

			// If this lookup throws ObjectNotFoundException the catch returns false, before the
			// reset and unlock case can return true.
			User user = userService.getUser(username);
			boolean has2FA;
			switch (scheme) {
			case "passwordReset", "accountUnlock" -> {
				// When resetting or unlocking, we should always have 2FA
				return true;
			}
			default -> {
				
				AuthenticationPolicy policy = resolveWindowsScheme(scheme, user);
				// A missing or non-login policy returns false without writing the cache.
				if(Objects.isNull(policy) || !policy.isLoginPolicy()) {
					log.info("{} is not using a login policy", username);
					return false;
				}
				
				// True when the policy has any required authenticator or a positive
				// optionalRequired count; the non-short-circuit | evaluates both sides.
				has2FA = policy.getRequiredAuthenticators().size() > 0 |
						policy.getOptionalRequired() > 0;
				
				if(!has2FA) {
					// Ask the authentication service whether the policy still requires post-authentication for this user
					has2FA = authenticationService.requiresPostAuthentication(policy, user);
				}
				
				// Only the default branch writes the cache, and only when the property is set;
				// both true and false results are stored.
				if(ApplicationProperties.getValue("elvevik.credsProvider.cache", false)) {
				
					if(log.isInfoEnabled()) {
						log.info("Caching 2FA login prompt requirement for {} [{}]", username, has2FA);
					}
					cache.put(cacheKey, has2FA);
				}
			}
			}
			return has2FA;
		} catch(ObjectNotFoundException e) {
			log.info("{} not found in requires login prompt check", username);
			return false;
		}
	}

	// Seven days in milliseconds is 604800000, the expiry given to this cache and to the user info
	// cache.
	private Map<String, Boolean> getMFARequiredCache() {
		return cacheService.getCacheOrCreate("requiresLoginCache", 
				String.class, 
				Boolean.class, 
				Duration.ofDays(7).toMillis());
	}
	
	private Map<String, UserInfo> getUserInfoCache() {
		return cacheService.getCacheOrCreate("userInfoCache", 
				String.class, 
				UserInfo.class,
				Duration.ofDays(7).toMillis());
	}
	
	// Picks the policy type by scheme: "passwordReset" uses the password reset policy, "winrdp"
	// the RDP policy, and any other value, null included, the Windows login policy. The policy
	// assigned to a non-null user for the request's remote address wins; otherwise, or for a null
	// user, the default policy of that type is returned.
	@Override
	public AuthenticationPolicy resolveWindowsScheme(String scheme, User user) {
		AuthenticationPolicy policy = null;
		if("passwordReset".equals(scheme)) {
			if(Objects.nonNull(user)) {
				policy = policyService.getAssignedPolicy(
						user, 
						Request.getRemoteAddress(), 
						PasswordResetAuthenticationPolicy.class, 
						new AuthenticationPolicy[] {} );
			}
			if(Objects.isNull(policy)) {
				policy = policyService.getDefaultPolicy(PasswordResetAuthenticationPolicy.class);
			}
		} else if(RDP_SCHEME_RESOURCE_KEY.equals(scheme)) {
			if(Objects.nonNull(user)) {
				policy = policyService.getAssignedPolicy(
						user, 
						Request.getRemoteAddress(), 
						WindowsRDPPolicy.class, 
						new AuthenticationPolicy[] {} );
			}
			if(Objects.isNull(policy)) {
				policy = policyService.getDefaultPolicy(WindowsRDPPolicy.class);
			}
		
		} else {
				
			if(Objects.nonNull(user)) {
				policy = policyService.getAssignedPolicy(
						user, 
						Request.getRemoteAddress(), 
						WindowsLoginPolicy.class, 
						new AuthenticationPolicy[] {} );
			}
			if(Objects.isNull(policy)) {
				policy = policyService.getDefaultPolicy(WindowsLoginPolicy.class);
			}
		}
		return policy;
	}
	
	// Saving either Windows policy empties both caches for all users at once.
	@Override
	public void onApplicationStartup() {
		
		eventService.saved(WindowsLoginPolicy.class, e -> {
			getMFARequiredCache().clear();
			getUserInfoCache().clear();
		});
		
		eventService.saved(WindowsRDPPolicy.class, e -> {
			getMFARequiredCache().clear();
			getUserInfoCache().clear();
		});
		
		// On each password event the entries keyed by the previous part hash are dropped: the
		// login and RDP prompt results and the user info.
		eventService.on(SetPasswordEvent.class, e -> {
			// This key matches both the unprefixed prompt entry and the user info entry, since
			// both caches use the format of generateCacheKey.
			String cacheKey = generateCacheKey(e.getUsername(), e.getPreviousPasswordPartHash());
			getMFARequiredCache().remove(cacheKey);
			getMFARequiredCache().remove(generateSchemeCacheKey(RDP_SCHEME_RESOURCE_KEY, e.getUsername(), e.getPreviousPasswordPartHash()));
			getUserInfoCache().remove(cacheKey);
		});
		
		eventService.on(PasswordResetEvent.class, e -> {
			String cacheKey = generateCacheKey(e.getUsername(), e.getPreviousPasswordPartHash());
			getMFARequiredCache().remove(cacheKey);
			getMFARequiredCache().remove(generateSchemeCacheKey(RDP_SCHEME_RESOURCE_KEY, e.getUsername(), e.getPreviousPasswordPartHash()));
			getUserInfoCache().remove(cacheKey);
		});
		
		eventService.on(ChangePasswordEvent.class, e -> {
			String cacheKey = generateCacheKey(e.getUsername(), e.getPreviousPasswordPartHash());
			getMFARequiredCache().remove(cacheKey);
			getMFARequiredCache().remove(generateSchemeCacheKey(RDP_SCHEME_RESOURCE_KEY, e.getUsername(), e.getPreviousPasswordPartHash()));
			getUserInfoCache().remove(cacheKey);
		});
	}
	
	// Username "jdoe" and part "ab12" give "requiresLoginPrompt|jdoe|ab12"; the same string keys
	// entries in both caches.
	private String generateCacheKey(String username, String part) {
		return String.format("requiresLoginPrompt|%s|%s", username, part);
	}
	
	// RDP results are kept apart from login results in the requires-login cache.
	private String generateSchemeCacheKey(String scheme, String username, String part) {
		// For scheme "winrdp" the key becomes "winrdp|requiresLoginPrompt|jdoe|ab12"; every other
		// scheme uses it unchanged, so those schemes share one entry.
		String key = generateCacheKey(username, part);
		return RDP_SCHEME_RESOURCE_KEY.equals(scheme) ? RDP_SCHEME_RESOURCE_KEY + "|" + key : key;
	}
}
