/*
 * Verifies one-time codes from time-based authenticator apps. Codes are never sent or generated by
 * the server. The device being checked is read from a session attribute named after the
 * authenticator key. The submitted code is checked against that device's secret, and on success
 * the attribute is cleared and the device is saved for the user. A user has sufficient credentials
 * once they own a device of this type.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.CodeAuthenticationProvider;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorConfig;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTotpProvider implements CodeAuthenticationProvider {

    public static final String RESOURCE_KEY = "totp";
    @Autowired
    private PersonalObjectDatabase<TotpAuthenticationDevice> deviceDatabase;

    @Override
    public String getManagementUri() {
        return "/app/ui/search/authenticationDevices";
    }

    @Override
    public final void sendAuthenticationCode(User user) {
    }

    public String getSelectedDeviceAttribute() {
        // Each subclass gets its own session slot, so with key "x" the attribute is
        // "pendingTOTPDevice_x".
        return String.format("%s_%s", "pendingTOTPDevice", getAuthenticatorKey());
    }

    @Override
    public String getSecretKey(String username) {
        // Unlike assertAuthenticationCode, there is no null check here, so the selected device
        // must already be in the session.
        TotpAuthenticationDevice device = (TotpAuthenticationDevice) Request.get()
                .getSession()
                .getAttribute(getSelectedDeviceAttribute());
        return device.getSecretKey();
    }

    @Override
    public final void assertAuthenticationCode(User user, String code) {
        TotpAuthenticationDevice selectedDevice = (TotpAuthenticationDevice) Request.get()
                .getSession()
                .getAttribute(getSelectedDeviceAttribute());
        // Precondition: something earlier in the login flow must have stored the selected device
        // under this attribute.
        if(Objects.isNull(selectedDevice)) {
            throw new IllegalStateException("There is no selected authentication device!");
        }
        // Real TOTP checking runs only when the development flag is not "true" and no fixed code
        // property is set.
        if(!Boolean.getBoolean("elvevik.development") && System.getProperty("elvevik.sameCodeForAllAuthentications") == null) {
            // Uses 30-second time steps and 6-digit codes, and a window of 5 lets codes from
            // neighbouring steps pass to allow for clock drift.
            GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder googleAuthenticatorConfigBuilder = new GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder()
                    .setTimeStepSizeInMillis(TimeUnit.SECONDS.toMillis(30))
                    .setWindowSize(5)
                    .setCodeDigits(6);
            GoogleAuthenticator googleAuth = new GoogleAuthenticator(googleAuthenticatorConfigBuilder.build());
            // A non-numeric code is rejected in the same way as a wrong code.
            int numericCode;
            try {
                numericCode = Integer.parseInt(code);
            } catch(NumberFormatException e) {
                throw new IllegalStateException("Invalid code!");
            }
            if(!googleAuth.authorize(selectedDevice.getSecretKey(), numericCode)) {
                throw new IllegalStateException("Invalid code!");
            }
        } else {
            // Development mode or fixed code: compare against a configured code instead of TOTP
            String reqCode = System.getProperty("elvevik.sameCodeForAllAuthentications", "123456");
            if(!reqCode.equals(code)) {
                throw new IllegalStateException("Invalid code!");
            }
        }

        // The device is cleared only after a successful check, so a wrong code leaves it selected
        // for another attempt.
        Request.get().getSession().removeAttribute(getSelectedDeviceAttribute());

        deviceDatabase.saveOrUpdate(selectedDevice, user);
    }

    @Override
    public final void generateAuthenticationCode(User user) {
    }

    @Override
    public final boolean hasAuthenticationCode(User user) {
        // Always true, since the code comes from the user's app rather than a server-side store.
        return true;
    }

    @Override
    public final void resetAuthentication(User user) {
    }

    @Override
    public String getBundle() {
        return RESOURCE_KEY;
    }

    public String getIcon() {
        return "fa-mobile-retro";
    }

    @Override
    public boolean hasSufficientCredentials(User user) {
        // True when the user owns at least one device whose deviceType equals this provider's key.
        return deviceDatabase.getPersonalObjectCount(TotpAuthenticationDevice.class,
                user,
                SearchField.eq("deviceType", getAuthenticatorKey())) > 0;
    }

    @Override
    public boolean supportsMultipleCredentials() {
        return true;
    }

    @Override
    public final boolean isSecretCapture() {
        return true;
    }

    @Override
    public final boolean isIdentityCapture() {
        return false;
    }
}
