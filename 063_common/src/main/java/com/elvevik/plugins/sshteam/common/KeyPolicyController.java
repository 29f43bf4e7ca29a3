/*
 * Serves the stored key rotation policy as JSON to callers that authenticate on each request. The
 * handler checks the username, authorization, key and nonce through the inherited
 * verifyAuthorization and binds the returned user to the context. It then reads the singleton
 * policy and clears the context in a finally block.
 */
package com.elvevik.plugins.sshteam.common;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.json.EntityStatus;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.user.User;
import com.elvevik.plugins.keyserver.json.AbstractSynchronizationController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class KeyPolicyController extends AbstractSynchronizationController implements PluginController {

	static Logger log = LoggerFactory.getLogger(KeyPolicyController.class);
	
	@Autowired
	private SingletonObjectDatabase<KeyRotationPolicy> policyConfig;

	@RequestMapping(value = "/app/api/authorizedKeys/policy", method = RequestMethod.POST, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public EntityStatus<KeyRotationPolicy> getPolicy(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String username, @RequestParam String authorization,
			@RequestParam String authorizationKey, @RequestParam long nonce) throws UnauthorizedException {

		// The authorization key is also passed as the only element of the array argument. A failed
		// check throws UnauthorizedException before the try block, so no user context is set up
		// and none needs clearing.
		User principal = verifyAuthorization(username, authorizationKey, authorization, nonce, 
				new String[] { authorizationKey });
		setupUserContext(principal);
		try {
			return new EntityStatus<KeyRotationPolicy>(policyConfig.getObject(KeyRotationPolicy.class));
		} catch (Throwable e) {
			return new EntityStatus<KeyRotationPolicy>(false, e.getMessage());
		} finally {
			// Runs on success and on failure, so the user context never outlives the request.
			clearUserContext();
		}
	}
}
