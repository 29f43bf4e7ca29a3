/*
 * Enrols a new passkey for either the logged-in session user or the user who is
 * mid-authentication. On a GET it renders the registration options from
 * PasskeyService.startRegistration into #passkey-data and points #loginForm back at this path. The
 * POST then passes registrationResponse and deviceName to finishRegistration and redirects to the
 * passkey devices page. Both steps resolve the user through getUser, so the same session context
 * must be present for each.
 */
package com.elvevik.plugins.passkey.ui;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.session.Session;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.user.User;
import com.elvevik.plugins.passkey.PasskeyService;
import com.yubico.webauthn.exception.RegistrationFailedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "passkey-registration")
@PageDependencies(extensions = { "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class PasskeyRegistrationPage extends HtmlPage {

    static final Logger log = LoggerFactory.getLogger(PasskeyRegistrationPage.class);

    @Autowired
    private PasskeyService passkeyService;

    @Autowired
    private AuthenticationService authenticationService;

    @Override
    public String getUri() {
        return "passkey-registration";
    }

    @Override
    protected void generateContent(Document doc) throws FileNotFoundException {

        try {
            var user = getUser();

            String browserJson = passkeyService.startRegistration(user);
            doc.selectFirst("#passkey-data")
                    .attr("data-options", browserJson);
            // The form posts back to this page, so processPost receives the browser's response.
            doc.selectFirst("#loginForm")
                    .attr("action", "/app/ui/passkey-registration");
        } catch (IOException e) {
            log.error("Failed to start passkey registration", e);
            // As on the authentication page, only a FileNotFoundException reaches the caller, and
            // the cause is only logged.
            throw new FileNotFoundException("Failed to start passkey registration");
        }
    }

    @Override
    protected void processPost(Document document, String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        var responseJson = request.getParameter("registrationResponse");
        // deviceName is not checked and may be null or blank when passed to the service.
        var deviceName = request.getParameter("deviceName");
        if (responseJson == null || responseJson.isBlank()) {
            throw new IOException("Missing registration response");
        }

        var user = getUser();

        try {
            passkeyService.finishRegistration(user, deviceName, responseJson);
        } catch (RegistrationFailedException e) {
            log.error("Passkey registration failed for user: {}", user.getUsername(), e);
            // The failure message goes into the IOException, with the original exception kept as
            // its cause.
            throw new IOException("Passkey registration failed: " + e.getMessage(), e);
        }

        // The redirect is thrown rather than returned, and it is reached only after
        // finishRegistration succeeds.
        throw new PageRedirect(authenticationService.getAuthenticationPage("passkeyDevices"));
    }

    // Uses the session user when logged in, otherwise the user being authenticated
    private User getUser() throws FileNotFoundException {
        if (Session.getOr().isPresent()) {
            return sessionUtils.getCurrentUser();
        } else {
            return authenticationService.getCurrentState().getUser();
        }

    }
}
