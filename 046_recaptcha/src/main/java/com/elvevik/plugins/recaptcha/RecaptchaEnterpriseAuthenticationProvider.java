/*
 * Registers the reCAPTCHA step as an authenticator. At startup it links this provider's bean with
 * RecaptchaEnterpriseAuthenticationPage through AuthenticationService. The page's canAuthenticate
 * then calls hasSufficientCredentials, which decides readiness from the stored configuration
 * alone. The provider captures neither identity nor secret and offers no multiple credentials,
 * reset or user management.
 */
package com.elvevik.plugins.recaptcha;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.user.User;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class RecaptchaEnterpriseAuthenticationProvider implements AuthenticationProvider,StartupAware {
    /**
     * Returned by the page's getAuthenticatorUUID too, so page and provider share one id.
     */
    public static final String AUTHENTICATOR_UUID = "6a8d7d9f-f7b9-4e0f-8c2a-f6e6c2c4785b";
    public static final String AUTHENTICATOR_KEY = "recaptchaEnterprise";

    @Autowired
    private SingletonObjectDatabase<RecaptchaEnterpriseConfiguration> configDatabase;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * The user argument is not read, so the answer is the same for every user. It is true only
     * when the configuration exists and project id, site key and API key are each non-null and not
     * blank.
     */
    @Override
    public boolean hasSufficientCredentials(User user) {
        // Configuration sanity
        RecaptchaEnterpriseConfiguration cfg = configDatabase.getObject(RecaptchaEnterpriseConfiguration.class);
        return cfg != null &&
                cfg.getSiteKey() != null && !cfg.getSiteKey().isBlank() &&
                cfg.getApiKey() != null && !cfg.getApiKey().isBlank() &&
                cfg.getProjectId() != null && !cfg.getProjectId().isBlank();
    }

    @Override
    public boolean supportsMultipleCredentials() {
        // Not a real credential prompt
        return false;
    }

    @Override
    public boolean supportsCredentialReset() {
        return false;
    }

    @Override
    public String getAuthenticatorUUID() {
        return AUTHENTICATOR_UUID;
    }

    @Override
    public String getAuthenticatorKey() {
        return AUTHENTICATOR_KEY;
    }

    @Override
    public boolean isSecretCapture() {
        return false;
    }

    @Override
    public boolean isIdentityCapture() {
        return false;
    }

    @Override
    public String getName() {
        return "reCAPTCHA Enterprise";
    }

    @Override
    public boolean supportsUserManagement() {
        return false;
    }

    /**
     * The provider is fetched from the application bean registry, so the instance registered with
     * the page is the container-managed bean.
     */
    @Override
    public void onApplicationStartup() {
        authenticationService.registerAuthenticationPage(
                ApplicationServiceImpl.getInstance().getBean(RecaptchaEnterpriseAuthenticationProvider.class),
                RecaptchaEnterpriseAuthenticationPage.class
        );
    }
}
