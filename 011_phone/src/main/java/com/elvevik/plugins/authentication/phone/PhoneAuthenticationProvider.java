/*
 * Sends authentication codes by placing a phone call and registers the phone authentication page
 * at startup. The base code provider generates the code and calls doSendAuthenticationCode. That
 * method reads the number the page stored in the session, loads the configured messages, and has
 * the first enabled call provider dial the number. The code length and the spoken messages come
 * from the stored configuration, so changes take effect on the next send.
 */
package com.elvevik.plugins.authentication.phone;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.AbstractCodeAuthenticationProvider;
import com.elvevik.plugins.authentication.code.CodeAuthenticationProvider;
import com.elvevik.plugins.verification.phone.CallEvent;
import com.elvevik.plugins.verification.phone.PhoneCallProvider;
import com.elvevik.plugins.verification.phone.PhoneVerificationService;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhoneAuthenticationProvider extends AbstractCodeAuthenticationProvider implements CodeAuthenticationProvider, StartupAware {

    public static final String PHONE_AUTHENTICATION = "phoneAuthentication";

    /**
     * The page and the step both return this same identifier, so all of them name one
     * authenticator.
     */
    public static final String AUTHENTICATOR_UUID = "7194cfd1-b556-4259-aeb3-ab55e69b5bae";

    public PhoneAuthenticationProvider() {
        super(PHONE_AUTHENTICATION);
    }

    @Autowired
    private App applicationService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private SingletonObjectDatabase<PhoneAuthenticationConfiguration> authConfig;

    @Autowired
    private EventService eventService;

    @Autowired
    private PageCache pageCache;

    @Autowired
    private PhoneVerificationService phoneService;

    /**
     * The number comes from the session key that PhoneAuthenticationPage writes before the form is
     * shown. A successful call publishes a CallEvent. A failed call publishes a CallEvent carrying
     * the exception and then rethrows it as an IllegalStateException. If no provider is enabled,
     * an IllegalStateException is thrown.
     */
    @Override
    protected void doSendAuthenticationCode(User user, String code) {

        var config = authConfig.getObject(PhoneAuthenticationConfiguration.class);

        var phone = (String)Request.get().getSession().getAttribute("selectedTelephoneNumber-" + user.getUuid());
        for (PhoneCallProvider provider : applicationService.getBeans(PhoneCallProvider.class)) {
            if(provider.isEnabled()) {

                try {
                    provider.callPhone(phone,
                            config.getHelloMessage(),
                            config.getRepeatableMessage(),
                            code,
                            config.getHangupMessage());

                    eventService.publishEvent(new CallEvent(config.getRepeatableMessage(), phone));

                } catch(IOException e) {
                    eventService.publishEvent(new CallEvent(config.getRepeatableMessage(), phone, e));
                    throw new IllegalStateException(e.getMessage(), e);
                }

                // Returning after the first enabled provider means only one call is placed, even
                // when several providers are enabled.
                return;
            }
        }

        throw new IllegalStateException("There is no phone call provider enabled!");
    }

    @Override
    protected int getCodeLength() {
        // Read from the configuration on every call, so a saved change to the length (default 6,
        // allowed 4 to 16) applies to the next generated code.
        var config = authConfig.getObject(PhoneAuthenticationConfiguration.class);
        return config.getCodeLength();
    }

    @Override
    public void onApplicationStartup() {
        // Registers this provider bean with its page for login, then registers the same page as
        // the phone verification page. If resolving the page throws FileNotFoundException, the
        // stack trace is printed, startup goes on, and the page is not registered with the
        // verification service.
        authenticationService.registerAuthenticationPage(ApplicationServiceImpl.getInstance().getBean(PhoneAuthenticationProvider.class), PhoneAuthenticationPage.class);
        try {
            phoneService.registerValidationPage(pageCache.resolvePage(PhoneAuthenticationPage.class));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getBundle() {
        return PHONE_AUTHENTICATION;
    }

    @Override
    public String getIcon() {
        return "fa-phone-volume";
    }
    
    @Override
    public boolean hasSufficientCredentials(User user) {
        // For example, a blank mobile phone with one other telephone gives 0 + 1 = 1, which is
        // greater than 0, so the user has enough credentials.
        return (user.getOtherTelephone().size() + (StringUtils.isBlank(user.getMobilePhone()) ? 0 : 1)) > 0;
    }

    @Override
    public boolean supportsMultipleCredentials() {
        return true;
    }

    @Override
    public String getEnrollmentUri() {
        return "/app/setup-phone-authentication";
    }

    @Override
    public String getAuthenticatorUUID() {
        return AUTHENTICATOR_UUID;
    }

    @Override
    public String getAuthenticatorKey() {
        return PHONE_AUTHENTICATION;
    }

    /**
     * The phone call proves possession of a secret; it does not identify the user, so identity
     * capture is false.
     */
    @Override
    public boolean isSecretCapture() {
        return true;
    }

    @Override
    public boolean isIdentityCapture() {
        return false;
    }

    @Override
    public String getName() {
        return "Phone Authentication";
    }

    @Override
    public String getManagementUri() {
        return "/app/ui/contact-preferences";
    }
}
