/*
 * Starts enrollment of a phone for authentication through a POST endpoint. It marks phone
 * authentication as the selected validation in the session, then launches a temporary
 * authentication flow that uses the phone module and comes back to returnTo when finished.
 */
package com.elvevik.plugins.authentication.phone;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.UnauthorizedException;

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
public class PhoneAuthenticationController extends AuthenticatedController {

    @Autowired
    private AuthenticationService authenticationService;

    @PostMapping("/app/setup-phone-authentication")
    public void setupPhoneAuthentication(HttpServletRequest request,
                                     HttpServletResponse response,
                                     @RequestParam String returnTo,
                                     @RequestParam String authenticator)
            throws IOException, AccessDeniedException, UnauthorizedException {

        // Stored in the session before the flow is launched, so the attribute is already present
        // once the temporary authentication begins.
        Request.get().getSession().setAttribute("selectedValidation", PhoneAuthenticationProvider.PHONE_AUTHENTICATION);

        // The module is looked up by the same key the provider passes to its base constructor, so
        // this resolves to the phone provider.
        authenticationService.launchTemporaryAuthentication("Telephone Validation",
                returnTo,
                authenticationService.getAuthenticationModuleByResourceKey(PhoneAuthenticationProvider.PHONE_AUTHENTICATION));
    }
}
