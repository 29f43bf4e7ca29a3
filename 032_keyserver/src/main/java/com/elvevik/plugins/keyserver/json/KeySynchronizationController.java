/*
 * Lets a user's own client list, add and remove that user's authorized keys by signing each
 * request with a key already registered to the user. Each endpoint first calls the inherited
 * verifyAuthorization with the signed fields, then runs under that user's context and clears it in
 * finally. Listing returns CRLF-separated lines of OpenSSH key, name and expiry. Add and remove
 * return a RequestStatus holding success or the exception message.
 */
package com.elvevik.plugins.keyserver.json;

import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.session.SessionTimeoutException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.user.User;
import com.elvevik.plugins.keys.AuthorizedKey;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class KeySynchronizationController extends AbstractSynchronizationController {
	
	interface KeyOperation {
		void doOperation(AuthorizedKey key);
	}
	
	static Logger log = LoggerFactory.getLogger(KeySynchronizationController.class);
	
	/**
	 * Declared here as well as in the superclass, so keyService in this class refers to this
	 * injected field, not the inherited one.
	 */
	@Autowired
	private AuthorizedKeyService keyService; 
	
	@Autowired
	private AuthorizedKeyService authorizedKeyService;  
	
	@RequestMapping(value = "/app/api/authorizedKeys/list", method = { RequestMethod.GET, RequestMethod.POST }, produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	public String listAuthorizedKeys(HttpServletRequest request, HttpServletResponse response, @RequestParam String username, @RequestParam String authorization, @RequestParam String authorizationKey, @RequestParam long nonce) throws IOException, AccessDeniedException, UnauthorizedException {
		
		// The signed payload is username, then nonce, then the authorization key string itself as
		// the only extra field, so the client signs its own public key text.
		User principal = verifyAuthorization(username, authorizationKey, authorization, nonce, authorizationKey);
		setupUserContext(principal);
		try {
			
			StringBuffer authorizedKeys = new StringBuffer();
			
			if(Objects.isNull(principal)) {
				authorizedKeys.append(String.format("# No keys for user %s", username));
			} else {
				Collection<AuthorizedKey> keys = authorizedKeyService.getAuthorizedKeys(principal);
				for(AuthorizedKey key : keys) {
					SshPublicKey k = SshKeyUtils.getPublicKey(key.getPublicKey());
					if(authorizedKeys.length() > 0) {
						authorizedKeys.append("\r\n");
					}
					// Each line is '<openssh key> <name>;<expiry>', where expiry is epoch
					// milliseconds, or 0 when the key has no expiry date. For example, a key named
					// laptop with no expiry ends in 'laptop;0'.
					authorizedKeys.append(String.format("%s %s;%d", SshKeyUtils.getOpenSSHFormattedKey(k), key.getName(), Objects.isNull(key.getExpires()) ? 0 : key.getExpires().getTime() ));
				}
			}
			return authorizedKeys.toString();
		} catch(IOException e) {
			throw new FileNotFoundException();
		}
		finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/authorizedKeys/remove", method = {  RequestMethod.POST }, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public RequestStatus removeKeys(HttpServletRequest request, HttpServletResponse response, @RequestParam String username, @RequestParam String name, @RequestParam String authorization, @RequestParam String authorizationKey, @RequestParam long nonce, @RequestParam String publicKey) throws AccessDeniedException, UnauthorizedException, SessionTimeoutException {
		

		// The signed fields after the nonce are name and then publicKey; the client must sign them
		// in this order.
		User principal = verifyAuthorization(username, authorizationKey, authorization, nonce, name, publicKey);
		setupUserContext(principal);
		
		try {
			// Only the first stored key equal to publicKey is deleted. If none matches, nothing is
			// deleted and success is still reported.
			iterateOperation(principal, publicKey, key -> keyService.deleteKey(key));
		} catch(Throwable e) {
			// Any failure inside the try becomes a false status carrying the exception message
			// instead of an HTTP error. Verification failures above throw before this try is
			// reached.
			return new RequestStatusImpl(false, e.getMessage());
		}
		finally {
			clearUserContext();
		}
		
		return new RequestStatusImpl(true);

	}
	
	@RequestMapping(value = "/app/api/authorizedKeys/add", method = {  RequestMethod.POST }, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public RequestStatus addKeys(HttpServletRequest request, HttpServletResponse response, @RequestParam String username, @RequestParam String name, @RequestParam String authorization, @RequestParam String authorizationKey, @RequestParam long nonce, @RequestParam String publicKey) throws AccessDeniedException, UnauthorizedException, SessionTimeoutException {
		

		// Uses the same signed fields, in the same order, as removeKeys.
		User principal = verifyAuthorization(username, authorizationKey, authorization, nonce, name, publicKey);
		setupUserContext(principal);
		
		try {
			// Parsing before the import means a string that cannot be parsed fails here and is
			// returned as a false status.
			SshPublicKey tmp = SshKeyUtils.getPublicKey(publicKey);
			keyService.importAuthorizedKey(tmp, name, principal);
		} catch(Throwable e) {
			return new RequestStatusImpl(false, e.getMessage());
		}
		finally {
			clearUserContext();
		}
		
		return new RequestStatusImpl(true);

	}

	/**
	 * Parses publicKey once, compares it by equals with each of the user's stored keys, and
	 * applies op to the first match only. Parsing errors from either side propagate to the caller.
	 */
	private void iterateOperation(User user, String publicKey, KeyOperation op) throws IOException, SshException {
		SshPublicKey pub = SshKeyUtils.getPublicKey(publicKey);
		for(AuthorizedKey key : keyService.getAuthorizedKeys(user)) {
			SshPublicKey tmp = SshKeyUtils.getPublicKey(key.getPublicKey());
			if(tmp.equals(pub)) {
				op.doOperation(key);
				break;
			}
		}
	}
}
