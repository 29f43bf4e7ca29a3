/*
 * Web endpoints for the TOTP plugin. skipRegistration lets a user who is still logging in bypass
 * device registration while skips are enabled and remain. It then completes authentication and
 * logs the skip against the user. selectDevice blanks the device cookie, sets a session flag and
 * sends the user to device selection. Both methods end by throwing a redirect instead of
 * returning.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller class for the Totp plugin
 */
@Controller
@Extension
public class TotpController extends AuthenticatedController {
	
    @Autowired 
    private PageCache pageCache;
    
    @Autowired
    private AuthenticationService authenticationService;
    
    @Autowired
    private SessionUtils sessionUtils; 
    
    @Autowired
    private UsageService usageService;
    
    @Autowired
    private SingletonObjectDatabase<TotpConfiguration> configDatabase;
  	
	
    /**
     * Skip the totp registration and complete the current authentication
     * 
     * @throws FileNotFoundException Indicates if a page could not be located
     */
    @RequestMapping(value = "/app/api/totp/skip", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public void skipRegistration() throws FileNotFoundException {

    	// A user who already has a session is sent to their device list, since skipping only
    	// applies during login.
    	if(Session.getOr().isPresent()) {
    		throw new UriRedirect("/app/ui/search/authenticationDevices");
    	}
    	
		AuthenticationState state = authenticationService.getCurrentState();
		TotpConfiguration config = configDatabase.getObject(TotpConfiguration.class);
		
		// Refused when skipping is off or no allowance remains. For example, maximumSkips 5 with
		// four logged skips leaves 1 and proceeds. With five logged skips the user returns to the
		// current authentication page.
		if(!Boolean.TRUE.equals(config.getAllowSkip()) || config.getMaximumSkips().intValue()
				- usageService.sumAnd(new String[] { TotpAuthenticatorService.SKIP_USAGE, state.getUser().getUuid() }).longValue() <= 0) {
			throw new PageRedirect(pageCache.resolvePage(authenticationService.getCurrentPage()));
		}
		
		// Authentication is completed with the current page passed as an optional target, and the
		// resulting redirect is attached to the request's session with the configured timeout.
		Redirect redir = authenticationService.completeAuthentication(
				authenticationService.getCurrentState(), 
				Optional.of(pageCache.resolvePage(authenticationService.getCurrentPage()))
		).maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
		
		// The skip is logged only after completion returns, so a completion that throws does not
		// use up an allowance.
		usageService.log(1l, TotpAuthenticatorService.SKIP_USAGE, state.getUser().getUuid());
		
		// This void endpoint moves the browser on by throwing the redirect.
		throw redir;
	}
    
    @RequestMapping(value = "/app/api/totp/selectDevice/{deviceType}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public void selectDevice(HttpServletRequest request, HttpServletResponse response, @PathVariable String deviceType) throws FileNotFoundException {
    	
    	 // Replaces the selectedDevice cookie for this host with an empty, HTTP-only, secure
    	 // cookie; a max age of -1 makes it last only for the browser session.
    	 Cookie c = new Cookie("selectedDevice", "");
    	 c.setDomain(request.getServerName());
    	 c.setHttpOnly(true);
    	 c.setSecure(true);
    	 c.setMaxAge(-1);
    	 response.addCookie(c);
    	 
    	 request.getSession().setAttribute("disableCookie", Boolean.TRUE);
    	 
    	 throw new UriRedirect("/app/ui/totp-select-device/" + deviceType);
	}

}
