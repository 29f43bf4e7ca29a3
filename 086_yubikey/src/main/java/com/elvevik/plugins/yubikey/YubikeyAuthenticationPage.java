/*
 * Renders and processes the YubiKey one-time password form. A submitted password is first checked
 * with the Yubico validation service, using the configured client id and decrypted secret key. The
 * key's id, taken from the start of the password, must then match one of the user's registered
 * devices, unless enrolment is allowed, in which case a new device is saved. The rendered page
 * shows how many skips remain while a post-authentication step is pending. It also reports whether
 * login needs an extra setup step.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.user.User;
import com.yubico.client.v2.ResponseStatus;
import com.yubico.client.v2.VerificationResponse;
import com.yubico.client.v2.YubicoClient;
import com.yubico.client.v2.exceptions.YubicoValidationFailure;
import com.yubico.client.v2.exceptions.YubicoVerificationException;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class YubikeyAuthenticationPage extends AuthenticationPage<YubikeyAuthenticationPage.YubikeyForm> implements PostAuthenticatorPage {

	static Logger log = LoggerFactory.getLogger(YubikeyAuthenticationPage.class);
	
	// Shared with YubikeyAuthenticationProvider and YubikeyDevice's create URL, so the page,
	// provider and device type all point to the same authenticator.
	public static final String AUTHENTICATOR_UUID = "3cba6eb7-7024-4f91-a27a-a691acd9064f";
	
	// Usage key for counting skips per user UUID: the page and YubikeyController sum it, and the
	// controller logs 1 for each skip.
	public static final String SKIP_USAGE = "yubikeySkips";
	
	@Autowired
	private YubikeyService deviceService;
	
	@Autowired
	private SingletonObjectDatabase<YubikeyConfiguration> config;
	
	@Autowired
	private EncryptionService encryptionService;
	
	@Autowired
	private UsageService usageService;
	
	@Autowired
	private PermissionService permissionService;
	
	public YubikeyAuthenticationPage() {
		super(YubikeyForm.class);
	}
	
	@Override
	public String getUri() {
		return "yubikey-authentication";
	}

	@Override
	public String getIcon() {
		return "fa-usb-drive";
	}

	@Override
	public String getBundle() {
		return YubikeyConfiguration.RESOURCE_KEY;
	}

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {

		super.doGenerateContent(doc);
		
		AuthenticationState state = authenticationService.getCurrentState();
		Element e = doc.selectFirst("#skipOption");
		
		if(state.hasPostAuthentication()) {
			
			YubikeyConfiguration c = config.getObject(YubikeyConfiguration.class);
			
			// Skips left are the cap minus the logged skips, never below zero: with a cap of 5 and
			// 2 skips logged this gives 3, and with 7 logged it gives max(0, -2) = 0, which hides
			// the skip text.
			long remaining = Math.max(0, c.getMaximumSkips() - usageService.sumAnd(SKIP_USAGE, state.getUser().getUuid()));
			if(c.getAllowSkip() && remaining > 0) {
				e.appendChild(Html.i18n(YubikeyDevice.RESOURCE_KEY, "skip.text", remaining).addClass("small"));
			}
			
		} else {
			// Outside post-authentication the whole container around #skipOption is removed, not
			// just the element.
			e.parent().remove();
		}
		
	}

	
	@Override
	protected boolean doForm(Document document, AuthenticationState state, YubikeyForm form) throws AccessDeniedException, FileNotFoundException {
		
		YubikeyConfiguration c = config.getObject(YubikeyConfiguration.class);
		// Configuration is read on every submission, so edited credentials apply to the next
		// attempt.
		YubicoClient client = YubicoClient.getClient(c.getClientId(), encryptionService.decrypt(c.getSecretKey()));
		// Setting elvevik.yubico.url names another validation server than the library's own.
		if(System.getProperty("elvevik.yubico.url") != null) {
			client.setWsapiUrls(new String[] { System.getProperty("elvevik.yubico.url") });
		}
		try {
			VerificationResponse response = client.verify(form.getValue()); 
		    // A missing response and any non-OK status (for example a replayed password) both fail
		    // the attempt.
		    if(null == response || response.getStatus() != ResponseStatus.OK) {
		    	// The guard stops the message string being built when error logging is off.
		    	if(log.isErrorEnabled()) {
		    		var value = null == response ? "No response!" : response.getStatus().toString();
		    		log.error("Yubico validation failed: " + value);
			    }
		    	
		    	return false;
		    }
	
		    /* Check the key is registered for this user */
			var id = form.getValue().substring(0, 12);
			// A key counts as known when getYubikey finds it; the catch below shows the lookup
			// reports an absent key with ObjectNotFoundException.
			try {
				deviceService.getYubikey(id, state.getUser());
			}
			catch(ObjectNotFoundException onfe) {
				
				/* Register the key only for a temporary policy or when this page
				 * is a pending post-authentication step
				 */
				if(state.getPolicy().isTemporary() || (state.inPostAuthentication() && state.getPostAuthenticationPages().contains(this))) {
					// The save runs as the authenticating user, so the new personal-scope device
					// is stored under that user.
					permissionService.as(state.getUser(), () -> {
						
						var device = new YubikeyDevice();
						// The device name holds the 12-character id, which getYubikey later
						// matches through the name field.
						device.setName(id);
						deviceService.saveOrUpdate(device);
						
					});
				} 
				else {
					// An unregistered key fails here even though its password passed validation.
					return false;
				}
				
			}
			
		} catch (YubicoVerificationException | YubicoValidationFailure e) {
			// Verification exceptions are logged and turned into a failed attempt rather than
			// passed on.
			log.error("Yubikey authentication failed", e);
			return false;
		}
	    
		// Reached only after a valid password whose key was already registered or has just been
		// saved.
		return true;
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		
		// While post-authentication is pending the page is offered even to users with no device,
		// so they can enrol one.
		if(state.hasPostAuthentication()) {
			return true;
		}
		
		return deviceService.hasDevice(state.getUser());
	}

	public String getAuthenticatorUUID() {
		return AUTHENTICATOR_UUID;
	}
	
	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		
		var c = config.getObject(YubikeyConfiguration.class);
		// A setup prompt is needed only for login policies with promptToSetup on, and then only
		// while the user has no device.
		if(c.getPromptToSetup() && policy.isLoginPolicy()) {
			return !deviceService.hasDevice(user);
		}

		return false;
	}
	

	// Form binding; getValue carries the raw password string sent by the key.
	public interface YubikeyForm {
		String getValue();
	}
	
}
