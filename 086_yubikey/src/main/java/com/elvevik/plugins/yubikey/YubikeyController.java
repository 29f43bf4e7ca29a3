/*
 * Serves the skip link for YubiKey enrolment during post-authentication. A valid skip completes
 * authentication and attaches the result to the session. It then counts the skip and answers by
 * throwing the redirect. In every other case it redirects the user elsewhere.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.UriRedirect;

import java.io.FileNotFoundException;
import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Extension
@Controller
public class YubikeyController implements PluginController {

	@Autowired
	private PageCache pageCache;
	@Autowired
	private AuthenticationService authenticationService;
	@Autowired
	private SessionUtils sessionUtils;
	@Autowired
	private UsageService usageService;
	@Autowired
	private SingletonObjectDatabase<YubikeyConfiguration> config;
	
	@RequestMapping(value = "/app/api/yubikey/skip", method = RequestMethod.GET, produces = "application/json")
	public void skipRegistration() throws FileNotFoundException {
		
		// A user who already has a session is sent to credential management instead of skipping.
		if(Session.getOr().isPresent()) {
			throw new UriRedirect("/app/ui/manage-credentials");
		}
		
		var state = authenticationService.getCurrentState();
		var c = config.getObject(YubikeyConfiguration.class);
		// Skipping is refused unless post-authentication is pending, skips are enabled (null
		// counts as off) and skips remain. With a cap of 5 and 5 logged, 5 - 5 = 0, so the user
		// goes back to the YubiKey page.
		if(!state.hasPostAuthentication()
				|| !Boolean.TRUE.equals(c.getAllowSkip())
				|| c.getMaximumSkips() - usageService.sumAnd(YubikeyAuthenticationPage.SKIP_USAGE, state.getUser().getUuid()) <= 0) {
			throw new UriRedirect("/app/ui/yubikey-authentication");
		}
		
		// Completes authentication for the current state and resolved current page, then attaches
		// it to the request's session with the configured timeout.
		var redir = authenticationService.completeAuthentication(
				authenticationService.getCurrentState(), 
				Optional.of(pageCache.resolvePage(authenticationService.getCurrentPage())))
					.maybeAttachToSession(Request.get(), sessionUtils.getTimeout());

		// The skip is counted only after completion succeeds, so an exception above does not use
		// one up.
		usageService.log(1L, YubikeyAuthenticationPage.SKIP_USAGE, state.getUser().getUuid());		
		// The redirect is delivered by throwing it, as with the UriRedirect responses above.
		throw redir;		
	}
}
