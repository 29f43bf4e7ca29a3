/*
 * Serves plain-text authorized_keys listings to machines that present a shared per-tenant domain
 * key, and also serves the system-wide deployment directives. Both listing endpoints run in the
 * system context and check the X-Domain-Authorization header against the tenant's configured
 * authentication key. They then build CRLF-separated lines of an OpenSSH key followed by the key
 * name and record a usage entry. Once verification has passed, lookup failures become '#' comment
 * lines in the body rather than HTTP errors. The context is cleared in a finally block.
 */
package com.elvevik.plugins.keyserver.json;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.keys.AuthorizedKey;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.elvevik.plugins.keyserver.KeyServerConfiguration;
import com.elvevik.plugins.keyserver.KeyServerTenantConfiguration;
import com.elvevik.plugins.keyserver.accounts.RemoteAccount;
import com.elvevik.plugins.keyserver.accounts.RemoteAccountService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class AuthorizedKeyListingController extends AuthenticatedController {

	interface KeyOperation {
		void doOperation(AuthorizedKey key);
	}

	static Logger log = LoggerFactory.getLogger(AuthorizedKeyListingController.class);

	@Autowired
	private RoleService roleService;

	@Autowired
	private UserService userService; 
	
	@Autowired
	private AuthorizedKeyService keyService; 
	
	@Autowired
	private RemoteAccountService accountService; 
	
	@Autowired
	private UsageService usageService; 
	
	@Autowired
	private SingletonObjectDatabase<KeyServerTenantConfiguration> config;
	
	@Autowired
	private SystemSingletonObjectDatabase<KeyServerConfiguration> keyserverConfig;
	
	@Autowired
	private AuthorizedKeyService authorizedKeyService;  
	
	@RequestMapping(value = "/authorizedKeys/{username}", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	public String listAuthorizedKeys(HttpServletRequest request, HttpServletResponse response, @PathVariable String username) throws IOException, AccessDeniedException, UnauthorizedException {
		
		// A RuntimeException from verification clears the system context before it propagates;
		// once the try below is entered, its finally clears the context on every path.
		setupSystemContext();
		try {
			verifyDomainKey(request);
		} catch(RuntimeException e) {
			clearUserContext();
			throw e;
		}
		
		// Lines are joined with CRLF, and a separator is added only before each line after the
		// first. Two keys therefore give 'k1 name1\r\nk2 name2' with no trailing line break.
		StringBuffer authorizedKeys = new StringBuffer();
		try {

			// An unknown user yields a single comment line instead of an error response.
			User principal = userService.getUser(username);
			if(Objects.isNull(principal)) {
				authorizedKeys.append(String.format("# No keys for user %s", username));
				
			} else {
				Collection<AuthorizedKey> keys = authorizedKeyService.getAuthorizedKeys(principal);
				for(AuthorizedKey key : keys) {
					SshPublicKey k = SshKeyUtils.getPublicKey(key.getPublicKey());
					if(authorizedKeys.length() > 0) {
						authorizedKeys.append("\r\n");
					}
					authorizedKeys.append(SshKeyUtils.getOpenSSHFormattedKey(k) + " " + key.getName());
				}
				// Usage is recorded only when the user exists and every stored key parsed; an
				// exception while listing skips this call.
				usageService.log(1l, new String[] { "authorizedKeysUser", principal.getUuid() });
			}
		} catch(Throwable t) {
			log.error("Failed to get keys for {}", username, t);
			authorizedKeys.append(String.format("# Encountered error attempting to retrieve keys for %s", username));
		}
		finally {
			clearUserContext();
		}
		
		return authorizedKeys.toString();
	}
	
	@RequestMapping(value = "/deployment-config", method = { RequestMethod.GET }, produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public String getDeploymentConfig(HttpServletRequest request, HttpServletResponse response) throws AccessDeniedException, UnauthorizedException, SessionTimeoutException {

		// Reads the system-wide key server configuration rather than the tenant one, and returns
		// its directives text as the body.
		KeyServerConfiguration cfg = keyserverConfig.getObject(KeyServerConfiguration.class);
		return cfg.getDirectives();
		
	}
	
	@RequestMapping(value = "/assignedKeys/{machineId}/{account}/{hostname}", method = { RequestMethod.GET, RequestMethod.POST },  produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	@GetMapping
	public String listAssignedKeys(HttpServletRequest request, HttpServletResponse response, @PathVariable String machineId, @PathVariable String account, @PathVariable String hostname) throws IOException, AccessDeniedException, UnauthorizedException {
		// When the path has no address, the remote address of the current request is used as
		// ipAddress.
		return listAssignedKeys(request, response, machineId, account, hostname, Request.getRemoteAddress());
	}
	
	@RequestMapping(value = "/assignedKeys/{machineId}/{account}/{hostname}/{ipAddress}", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	@GetMapping
	public String listAssignedKeys(HttpServletRequest request, HttpServletResponse response, @PathVariable String machineId, @PathVariable String account, @PathVariable String hostname, @PathVariable String ipAddress) throws IOException, AccessDeniedException, UnauthorizedException {

		// Same context setup and domain key check as listAuthorizedKeys, with the same cleanup if
		// verification throws a RuntimeException.
		setupSystemContext();
		try {
			verifyDomainKey(request);
		} catch(RuntimeException e) {
			clearUserContext();
			throw e;
		}
		
		StringBuffer authorizedKeys = new StringBuffer();
		try {
			
			// The account is looked up by all four values. An unknown combination produces only a
			// not-registered comment line ending in CRLF.
			RemoteAccount remote = accountService.getAccount(machineId, account, hostname, ipAddress);
			if(Objects.isNull(remote)) {
				authorizedKeys.append(String.format("# The account %s is not registered with the key server\r\n", account));
			} else {
				
				// Merges the directly assigned users, users holding any of the account's roles,
				// and every administrator, so a user reached by several routes appears once if
				// User equality identifies them. HashSet order is unspecified, so key order can
				// vary between calls.
				Set<User> userUUIDs = new HashSet<>();				
				userUUIDs.addAll(remote.getUsers());
				userUUIDs.addAll(roleService.getUsersByRoles(remote.getRoles()));
				userUUIDs.addAll(roleService.getAdministrationRole().getUsers());
				
				// The warning already ends in CRLF and leaves the buffer non-empty, so the first
				// key line is preceded by a further CRLF. This leaves one empty line between the
				// warning and the keys.
				if(roleService.hasEveryoneRole(remote)) {
					authorizedKeys.append("# WARNING: This account is assigned to the Everyone role!\r\n");
				}
				
				for(User userUUID : userUUIDs) {
					
					// An ObjectNotFoundException for one user is ignored so the remaining users'
					// keys are still listed. Any other failure falls through to the outer handler.
					try {
						
						Collection<AuthorizedKey> keys = keyService.getAuthorizedKeys(userUUID);
						for(AuthorizedKey key : keys) {
							SshPublicKey k = SshKeyUtils.getPublicKey(key.getPublicKey());
							if(authorizedKeys.length() > 0) {
								authorizedKeys.append("\r\n");
							}
							authorizedKeys.append(SshKeyUtils.getOpenSSHFormattedKey(k) + " " + key.getName());
						}
					} catch(ObjectNotFoundException e) {
					}	
				}
				// Logged once per account request, not once per user or key.
				usageService.log(1l, new String[] { "authorizedKeysAccount", remote.getUuid() });
			}
		} catch(Throwable t) {
			log.error("Failed to get keys for {}/{}", hostname, account, t);
			// A CRLF separates the error comment from any key lines already written, so the
			// partial listing keeps one key per line.
			if(authorizedKeys.length() > 0) {
				authorizedKeys.append("\r\n");
			}
			authorizedKeys.append(String.format("# Encountered error attempting to retrieve keys for %s/%s", hostname, account));
		}
		finally {
			clearUserContext();
		}
		
		return authorizedKeys.toString();
	}
	
	/**
	 * Throws UnauthorizedException unless the header exactly matches the tenant's configured
	 * authentication key. A blank header or a blank configured key also fails, so a tenant with no
	 * key configured never authenticates. Setting the system property elvevik.development to true,
	 * read via Boolean.getBoolean, skips every check.
	 */
	private void verifyDomainKey(HttpServletRequest request) throws UnauthorizedException {

		/* Development mode skips domain key verification */
		if(Boolean.getBoolean("elvevik.development")) {
			return;
		}
		
		String domainKey = request.getHeader("X-Domain-Authorization");
		if(StringUtils.isBlank(domainKey)) {
			log.error("No domain key for {}", getCurrentTenant().getDomain());
			throw new UnauthorizedException();
		}
		
		String authenticationKey = config.getObject(KeyServerTenantConfiguration.class).getAuthenticationKey();
		if(StringUtils.isBlank(authenticationKey)) {
			log.error("No authentication key for {}", getCurrentTenant().getDomain());
			throw new UnauthorizedException();
		}
		
		if(!domainKey.equals(authenticationKey)) {
			log.error("Key server request could not be authenticated for {}", getCurrentTenant().getDomain());
			throw new UnauthorizedException();
		}
	}
}
