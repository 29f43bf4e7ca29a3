/*
 * JSON endpoint that runs the breach check on the password held in the current authentication
 * state. A clean result finishes authentication and returns the redirect target. A breach queues
 * the change-password page, advances the flow, and returns the configured breached message as a
 * failure. Any other error comes back as a failure carrying its message.
 */
package com.elvevik.plugins.breach;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.pages.user.ChangePassword;

import java.io.FileNotFoundException;
import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class PasswordBreachController extends AuthenticatedController implements PluginController {

	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private HaveIBeenPwnedService breachService;
	
	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private SingletonObjectDatabase<PasswordBreachConfiguration> config;
	
	@RequestMapping(value = "/app/api/passwordBreach/check", method = RequestMethod.GET, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(system = true)
	public @ResponseBody RequestStatus checkPasswordBreach() throws FileNotFoundException {
		AuthenticationState state = authenticationService.getCurrentState();
		try {
			// This is the same attribute PasswordBreachCheck tests for; a clean result is stored
			// by the service, so the page is not needed again within the threshold.
			String pwd = (String)state.getAttribute("password");
			breachService.verifyPasswordIsPwned(state.getUser(), pwd);
			
			// Completing the flow either returns a redirect, attached to the session with its
			// timeout, or throws Redirect, which is handled below with the same success shape.
			var redir = authenticationService.completeAuthentication(state, Optional.empty()).maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
			return new RequestStatusImpl(true, redir.getUri());
			
		} catch (PasswordBreachedException e) {
			var changePasswordPage = pageCache.resolvePage(ChangePassword.class);
			// Checked first so that repeated calls don't queue the change-password page twice.
			if(!state.getPostAuthenticationPages().contains(changePasswordPage)) {
				state.insertNextPostAuthentication(changePasswordPage);
			}
			
			try {
				authenticationService.completeAuthentication(state, Optional.empty());
			} catch(Redirect r) {
				// The next page is already queued; the breach message is returned below.
			}
			// Returns the existing-password message, not the new-password message carried by the
			// exception.
			return new RequestStatusImpl(false, config.getObject(PasswordBreachConfiguration.class).getPasswordBreachedMessage());
		} catch(Redirect e) {
			return new RequestStatusImpl(true, e.getUri());
		} catch(Throwable e) {
			return new RequestStatusImpl(false, e.getMessage());
		} 
	}
}
