/*
 * Handles Duo's redirect back after the user has answered the Duo prompt. It checks the returned
 * state against the value DuoAuthenticationPage stored, then redeems the one-time duo_code with
 * the stored client. On an ALLOW result it records a DuoDevice and completes authentication. Every
 * other outcome is reported as a failure, with a feedback message and a redirect to the current
 * page. Every path ends in a throw, so the method never returns normally.
 */
package com.elvevik.plugins.duo;

import com.duosecurity.Client;
import com.duosecurity.exception.DuoException;
import com.duosecurity.model.Token;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;

import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Extension
@Controller
public class DuoController implements PluginController {


    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private PageCache pageCache;

    @Autowired
    private SessionUtils sessionUtils;

    @Autowired
    private DuoService duoService;


    @RequestMapping(value = "/app/api/duo/response", method = { RequestMethod.GET })
    public void processDuoResponse(@RequestParam String state, @RequestParam String duo_code) throws FileNotFoundException {

        AuthenticationState ss = authenticationService.getCurrentState();
        try {
            Client duoClient = (Client) ss.getAttribute("duoClient");
            String s = (String) ss.getAttribute("duoState");

            // A null stored state means no redirect was issued for this authentication state, so
            // the call fails with uninitializedState.error without contacting Duo.
            if(Objects.isNull(s) || Objects.isNull(state)) {
                authenticationService.reportAuthenticationFailure(ss,
                        pageCache.resolvePage(DuoAuthenticationPage.class));
                Feedback.error("duo", "uninitializedState.error");
                throw new PageRedirect(pageCache.resolvePage(authenticationService.getCurrentPage()));
            } else if(!s.equals(state)) {
                authenticationService.reportAuthenticationFailure(ss,
                        pageCache.resolvePage(DuoAuthenticationPage.class));
                Feedback.error("duo", "stateMismatch.error");
                throw new PageRedirect(pageCache.resolvePage(authenticationService.getCurrentPage()));
            } else if (Objects.nonNull(duoClient)) {
                Token token = duoClient.exchangeAuthorizationCodeFor2FAResult(duo_code, ss.getUser().getUsername());
                if (authWasSuccessful(token)) {

                    duoService.registerUserDevice(ss.getUser());
                    // The device is registered before completion so that hasSufficientCredentials
                    // holds from then on; the completion result, after maybeAttachToSession, is
                    // thrown rather than returned.
                    throw
                            authenticationService.completeAuthentication(
                            ss, Optional.of(pageCache.resolvePage(authenticationService.getCurrentPage())))
                            .maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
                }
            }
            // Reached for a denied result, a null token or result, or a missing client.
            authenticationService.reportAuthenticationFailure(ss,
                    pageCache.resolvePage(DuoAuthenticationPage.class));
            Feedback.error("duo", "invalidCredentials.text");
            throw new PageRedirect(pageCache.resolvePage(authenticationService.getCurrentPage()));
        } catch (DuoException e) {
            authenticationService.reportAuthenticationFailure(ss,
                    pageCache.resolvePage(DuoAuthenticationPage.class));
            Feedback.error("duo", "unexpected.error", e.getMessage());
            throw new PageRedirect(pageCache.resolvePage(authenticationService.getCurrentPage()));
        } 

    }

    /**
     * Only a status equal to ALLOW, ignoring case, counts as success, e.g. "allow" passes and
     * "deny" fails; a null token or null auth result is a failure.
     */
    private boolean authWasSuccessful(Token token) {
        if (token == null || token.getAuth_result() == null) return false;
        return "ALLOW".equalsIgnoreCase(token.getAuth_result().getStatus());
    }

}
