/*
 * Passkey (WebAuthn) step in the authentication flow, also used as a post-authenticator. On render
 * it reads the current authentication state and does one of two things: it redirects users with no
 * passkey, or on a temporary policy, to the registration page, or it asks PasskeyService to start
 * an assertion and puts the browser options on the #passkey-data element. The browser's signed
 * answer comes back through PasskeyForm into doForm, which passes it to the service to finish the
 * assertion. requiresProcessing uses the stored configuration to decide whether a login should
 * prompt a user who has no passkey to set one up.
 */
package com.elvevik.plugins.passkey.ui;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.plugins.passkey.PasskeyConfiguration;
import com.elvevik.plugins.passkey.PasskeyService;
import com.yubico.webauthn.exception.AssertionFailedException;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class PasskeyAuthenticationPage extends AuthenticationPage<PasskeyAuthenticationPage.PasskeyForm> implements
        PostAuthenticatorPage {

    static final Logger log = LoggerFactory.getLogger(PasskeyAuthenticationPage.class);

    // Constant identity reported by getAuthenticatorUUID, so changing it changes how this
    // authenticator is identified.
    public static final String AUTHENTICATOR_UUID = "b8e3f1a2-4c5d-4e6f-9a7b-8c9d0e1f2a3b";

    @Autowired
    private PasskeyService passkeyService;

    @Autowired
    private SingletonObjectDatabase<PasskeyConfiguration> configDatabase;

    public PasskeyAuthenticationPage() {
        super(PasskeyForm.class);
    }

    // Form binding given to the base class constructor; getAssertionResponse carries the assertion
    // JSON posted by the page script.
    public interface PasskeyForm {
        String getAssertionResponse();
    }

    @Override
    public String getUri() {
        return "passkey-authentication";
    }

    @Override
    public String getIcon() {
        return "fa-fingerprint";
    }

    @Override
    public String getBundle() {
        return "passkeyConfig";
    }

    @Override
    protected void doGenerateContent(Document doc) throws FileNotFoundException {

        // The base content is generated first, so the redirect or the passkey options are applied
        // on top of it.
        super.doGenerateContent(doc);

        var state = authenticationService.getCurrentState();
        var user = state.getUser();

        // Users without a passkey, or on a temporary policy, are sent to register one
        if (!passkeyService.hasPasskey(user) || state.getPolicy().isTemporary()) {
            throw new UriRedirect("/app/ui/passkey-registration");
        }

        try {
            String browserJson = passkeyService.startAssertion(user);
            doc.selectFirst("#passkey-data")
                    .attr("data-options", browserJson);
        } catch (IOException e) {
            log.error("Failed to start passkey assertion for user: {}", user.getUsername(), e);
            // The IOException is only logged, and a FileNotFoundException without the cause is
            // thrown in its place to fit the declared throws clause.
            throw new FileNotFoundException("Failed to start passkey assertion");
        }
    }

    @Override
    protected boolean doForm(Document document, AuthenticationState state, PasskeyForm form)
            throws FileNotFoundException {

        var responseJson = form.getAssertionResponse();
        // A missing or blank response counts as a failed attempt, not an error.
        if (responseJson == null || responseJson.isBlank()) {
            return false;
        }

        try {
            // The service's result decides success, and verification or I/O failures are logged
            // and mapped to false as well.
            return passkeyService.finishAssertion(state.getUser(), responseJson);
        } catch (IOException | AssertionFailedException e) {
            log.error("Passkey assertion failed for user: {}", state.getUser().getUsername(), e);
            return false;
        }
    }

    @Override
    public boolean canAuthenticate(AuthenticationState state) {
        // While post-authentication is pending, the page accepts a user even without a passkey;
        // doGenerateContent then redirects that user to registration.
        if (state.hasPostAuthentication()) {
            return true;
        }
        return passkeyService.hasPasskey(state.getUser());
    }

    @Override
    public String getAuthenticatorUUID() {
        return AUTHENTICATOR_UUID;
    }

    @Override
    public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
        var config = configDatabase.getObject(PasskeyConfiguration.class);
        // Boolean.TRUE.equals treats a null promptToSetup as off; only login policies can trigger
        // the prompt, and only for users who have no passkey yet.
        if (Boolean.TRUE.equals(config.getPromptToSetup()) && policy.isLoginPolicy()) {
            return !passkeyService.hasPasskey(user);
        }
        return false;
    }
}
