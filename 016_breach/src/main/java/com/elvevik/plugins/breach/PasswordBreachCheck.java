/*
 * Post-authentication page at password-breach-check that joins the logon flow when a breach check
 * is due. requiresProcessing bases this on the live authentication state when there is one, and
 * otherwise on the password hash in the HTTP session. Both paths require the configuration's logon
 * check to be on. beforeProcess refuses to serve the page outside a completed authentication flow.
 */
package com.elvevik.plugins.breach;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.Objects;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class PasswordBreachCheck extends HtmlPage implements PostAuthenticatorPage {

	@Autowired
	private SingletonObjectDatabase<PasswordBreachConfiguration> config;
	
	@Autowired
	private HaveIBeenPwnedService breachService;
	
	@Autowired
	private AuthenticationService authenticationService;

	public String getUri() {
		return "password-breach-check";
	}

	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		
		if(authenticationService.hasAuthenticationState()) {
			AuthenticationState state = authenticationService.getCurrentState();
			// All four must hold: the flow uses a password, logon checks are configured, the
			// password was kept on the state, and no recent clean result exists for it.
			return state.isPasswordEnabled() 
					&& config.getObject(PasswordBreachConfiguration.class).getLogonCheck()
					&& Objects.nonNull(state.getAttribute("password"))
					&& breachService.requiresPasswordCheckFromFullPassword(state.getUser(), (String)state.getAttribute("password"));
		} else {
			// Without a state, only a login policy that supplied a password is considered, matched
			// through the session's passwordHash attribute; everything else falls to false.
			var request = Request.get();
			var passwordHash = (String)request.getSession().getAttribute("passwordHash");
			
			if(policy.isLoginPolicy() && policy.getPasswordProvided()) {
				return config.getObject(PasswordBreachConfiguration.class).getLogonCheck()
						&& breachService.requiresPasswordCheckFromPasswordHash(user, passwordHash);
			}
		}
		return false;
	}
	
	@Override 
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		/* Override so as to prevent page from being loaded independently. If its
		 * not waiting to be processed it means there are no changes pending.
		 */
		AuthenticationState state = authenticationService.getCurrentState();
		// Example: while optional steps are still pending, the request is answered as if the page
		// did not exist.
		if(state.isRequiredAuthenticationComplete() && state.isOptionalComplete())
			super.beforeProcess(uri, request,  response);
		else
			throw new FileNotFoundException();
	}

}
