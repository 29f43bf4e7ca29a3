/*
 * Checks time-based one-time codes for the code authentication flow; subclasses supply only the
 * key, name and UUID. A device chosen or registered elsewhere waits in the HTTP session under a
 * key built from getAuthenticatorKey(). assertAuthenticationCode reads that device, checks the
 * code against its secret, clears the session entry and saves the device. No code is sent or
 * generated on the server, because the user's authenticator app derives codes from the shared
 * secret.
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
	

	@Override
	public String getSelectedDeviceAttribute() {
		// A key of googleAuthenticator gives pendingTOTPDevice_googleAuthenticator.
		// RegistrationPage and SelectDevicePage build the same name from their deviceType, so
		// those strings must match this key.
		return String.format("%s_%s", "pendingTOTPDevice", getAuthenticatorKey());
	}
	
	@Override
	public String getSecretKey(String userName) {
		
		// userName is ignored. The secret comes from the device held in the session, so a device
		// must be selected first.
		return  ((TotpAuthenticationDevice)Request.get().getSession().getAttribute(getSelectedDeviceAttribute())).getSecretKey();
	}
	

	@Override
	public final void assertAuthenticationCode(User user, String code) {
		
		
		TotpAuthenticationDevice selectedDevice = ((TotpAuthenticationDevice)Request.get().getSession().getAttribute(getSelectedDeviceAttribute()));
		
		if(Objects.isNull(selectedDevice)) {
			throw new IllegalStateException("There is no selected authentication device!");
		}
		
		// Codes are six digits on 30-second steps. A window of 5 also accepts codes from
		// neighbouring steps, which allows for clock drift.
		GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder googleAuthenticatorConfigBuilder = new GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder().
        setTimeStepSizeInMillis(30000).
        setWindowSize(5).
        setCodeDigits(6);
		
		GoogleAuthenticator googleAuth = new GoogleAuthenticator(googleAuthenticatorConfigBuilder.build());
		int numericCode;
		try {
			// Non-numeric or null input fails here with the same message as a wrong code. A code
			// with leading zeros, such as 012345, parses to 12345 and still matches.
			numericCode = Integer.parseInt(code);
		} catch(NumberFormatException e) {
			throw new IllegalStateException("Invalid code!");
		}
		if(!googleAuth.authorize(selectedDevice.getSecretKey(), numericCode)) {
			throw new IllegalStateException("Invalid code!");
		}

		Request.get().getSession().removeAttribute(getSelectedDeviceAttribute());

		// A device built by RegistrationPage is first stored here, after its first valid code. A
		// device that is already stored is updated.
		deviceDatabase.saveOrUpdate(selectedDevice, user);
	}

	@Override
	public final void generateAuthenticationCode(User user) {
		
	}
	
	@Override
	public final boolean hasAuthenticationCode(User user) {
		return true;
	}

	@Override
	public final void resetAuthentication(User user) {
		
	}
	
	@Override
	public String getBundle() {
		return "totp";
	}
	
	@Override
	public final boolean isSecretCapture() {
		return true;
	}
	
	@Override
	public final boolean isIdentityCapture() {
		return false;
	}
	
	@Override
	public String getIcon() {
		return "fa-mobile-retro";
	}

	@Override
	public boolean hasSufficientCredentials(User user) {
		// Counts only this user's devices whose deviceType equals this provider's key.
		return deviceDatabase.getPersonalObjectCount(TotpAuthenticationDevice.class, user,
				SearchField.eq("deviceType", getAuthenticatorKey())) > 0;
	}

	@Override
	public boolean supportsMultipleCredentials() {
		return true;
	}
	
}
