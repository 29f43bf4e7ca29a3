/*
 * Checks that a caller holds one of a user's registered SSH keys and has signed a request payload
 * with it, for subclasses that expose key-synchronization endpoints. verifyAuthorization looks up
 * the user and matches the presented key against that user's authorized keys. It then rebuilds the
 * signed bytes from the username, nonce and any extra strings, and verifies the URL-safe Base64
 * signature over them.
 */
package com.elvevik.plugins.keyserver.json;

import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.keys.AuthorizedKey;
import com.elvevik.plugins.keys.AuthorizedKeyService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractSynchronizationController extends AuthenticatedController {

	static Logger log = LoggerFactory.getLogger(AbstractSynchronizationController.class);

	@Autowired
	protected UserService userService; 
	
	@Autowired
	protected AuthorizedKeyService keyService; 
	
	/**
	 * Returns the user only when both the key match and the signature check pass. The payload uses
	 * SSH wire encoding: a length-prefixed username, a 64-bit nonce, then each entry of other in
	 * the order given. Callers must pass other in the order the client signed it; removeKeys, for
	 * example, passes name then publicKey.
	 */
	protected User verifyAuthorization(String username, String authorizationKey, String authorization, long nonce, String... other) throws UnauthorizedException {
		try {
			
			User user = userService.getUser(username);
			
			SshPublicKey signingKey = SshKeyUtils.getPublicKey(authorizationKey);
			boolean matched = false;
			// A stored key counts as a match only when it equals the presented key and also has
			// the same fingerprint; the loop stops at the first match.
			for(AuthorizedKey key : keyService.getAuthorizedKeys(user)) {
				SshPublicKey tmp = SshKeyUtils.getPublicKey(key.getPublicKey());
				if(tmp.equals(signingKey)) {
					if(tmp.getFingerprint().equals(signingKey.getFingerprint())) {
						matched = true;
						break;
					}
				}
			}
			if(!matched) {
				throw new IOException("Unauthorized operation");
			} else {
				if(log.isInfoEnabled()) {
					log.info("Generating authorization for {}", username);
					log.info("Nonce {}", String.valueOf(nonce));
				}
				try(ByteArrayWriter baw = new ByteArrayWriter()) {
					baw.writeString(username);
					baw.writeUINT64(nonce);
					
					for(String o : other) {
						if(log.isInfoEnabled()) {
							log.info("And {}", o);
						}
						baw.writeString(o);
					}
				
					byte[] data = baw.toByteArray();
					// The signature is decoded with the URL-safe Base64 alphabet, not the standard
					// one, so clients must encode it the same way.
					byte[] sig = Base64.getUrlDecoder().decode(authorization);

					if(log.isInfoEnabled()) {
						log.info("Verifying data {}",  Base64.getUrlEncoder().encodeToString(baw.toByteArray()));
						log.info("With key {}", SshKeyUtils.getFingerprint(signingKey));
					}
					
					if(!signingKey.verifySignature(sig, data)) {
						throw new IOException("Invalid signature");
					}
				}
			}
			return user;
		} catch(IOException | SshException e) {
			throw new UnauthorizedException();
		}
	}

}
