/*
 * Web endpoint that lets a logged-in user validate an email address. A POST asks the
 * authentication service to start a temporary authentication, labelled "Email Validation", made up
 * only of the email module found by its resource key, with the given returnTo location. Because
 * the policy is temporary and a session exists, the email page then sends the user to address
 * entry rather than to an existing address.
 */
package com.elvevik.plugins.authentication.email.ui;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.plugins.authentication.email.EmailAuthenticationProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Extension
public class EmailAuthenticationController extends AuthenticatedController {

	@Autowired
	private AuthenticationService authenticationService;
	
	@PostMapping("/app/setup-email-authentication")
	public void setupEmailAuthentication(HttpServletRequest request, HttpServletResponse response, @RequestParam String returnTo, @RequestParam String authenticator)
			throws IOException, AccessDeniedException, UnauthorizedException {

		// Looks up the email module by the shared key each time; the authenticator parameter is
		// not used here.
		authenticationService.launchTemporaryAuthentication("Email Validation", returnTo, 
				new UUIDReference[] { authenticationService.getAuthenticationModuleByResourceKey(EmailAuthenticationProvider.EMAIL_AUTHENTICATION) });
	}
}
