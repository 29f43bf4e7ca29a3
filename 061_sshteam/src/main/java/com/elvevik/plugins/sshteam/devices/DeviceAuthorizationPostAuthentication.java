/*
 * Runs after login to let a user confirm a device whose fingerprint, name and public key are
 * already held as HTTP session attributes. When the page renders, it fills the form from the
 * session. If the user already owns a device with that fingerprint and the same name, it refreshes
 * the device's token, address and expiry and ends the login at once. Otherwise the form is shown.
 * On submit, doForm checks the posted fingerprint against the session and then creates or updates
 * the device with a fresh token that lasts for the configured trust duration.
 */
package com.elvevik.plugins.sshteam.devices;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.user.User;
import com.elvevik.plugins.sshteam.policy.SSHLoginPolicy;
import com.elvevik.plugins.sshteam.policy.SSHTeamsAuthenticationConfiguration;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;
import java.util.Optional;

import org.apache.commons.lang3.time.DateUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions={"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@ModalPage
public class DeviceAuthorizationPostAuthentication extends AuthenticationPage<DeviceAuthorizationPostAuthentication.DeviceForm> implements PostAuthenticatorPage {

	@Autowired
	private PersonalObjectDatabase<Device> deviceDatabase; 
	
	@Autowired
	private SingletonObjectDatabase<SSHTeamsAuthenticationConfiguration> config;

	public DeviceAuthorizationPostAuthentication() {
		super(DeviceForm.class);
	}

	// Holds the two submitted values; doGenerateContent pre-fills the inputs with ids
	// authorizedFingerprint and name.
	public static interface DeviceForm {
		String getAuthorizedFingerprint();
		String getName();
	}

	@Override
	public String getUri() {
		return "device-authorization";
	}

	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		// The page takes part only in logins under SSHLoginPolicy; SSHAuthenticationPolicy is a
		// separate class and does not trigger it.
		return policy instanceof SSHLoginPolicy;
	}

	@Override
	public String getBundle() {
		return Device.RESOURCE_KEY;
	}

	// Session attribute keys this page reads; it never writes them itself.
	public static final String DEVICE_FINGERPRINT = "deviceFingerprint";
	public static final String DEVICE_NAME = "deviceName";
	public static final String DEVICE_KEY = "deviceKey";

	@Override
	protected boolean doForm(Document document, AuthenticationState state, DeviceAuthorizationPostAuthentication.DeviceForm form) throws AccessDeniedException, FileNotFoundException {
		
		Device device = null;
		String fingerprint = (String) Request.get().getSession().getAttribute(DEVICE_FINGERPRINT);
		String publicKey = (String) Request.get().getSession().getAttribute(DEVICE_KEY);
		
		// The posted fingerprint must equal the one held in the session; on a mismatch nothing is
		// saved.
		if(!fingerprint.equals(form.getAuthorizedFingerprint())) {
			throw new AccessDeniedException("Fingerprint mismatch!");
		}
		
		/**
		 * Does this fingerprint exist already? If so, we are re-registering the device.
		 */
		try {
			// The lookup is limited to the current user, so only that user's device with this
			// fingerprint is reused; otherwise a new record is created.
			device = deviceDatabase.getPersonalObject(Device.class, state.getUser(), SearchField.eq("fingerprint", fingerprint));
		} catch (ObjectNotFoundException e) {
			device = new Device();
		}
		
		// Both paths overwrite these fields, so submitting a new name renames an existing device.
		device.setName(form.getName());
		device.setFingerprint(form.getAuthorizedFingerprint());
		device.setLastIPAddress(Request.get().getRemoteAddr());
		device.setOwner(state.getUser());
		device.setPublicKey(publicKey);
		device.setLastToken(String.format("tk_%s", Utils.generateRandomAlphaNumericString(64)));
		// Expiry is now plus trustDuration minutes; with the default of 1440, a token issued at
		// 09:00 expires at 09:00 the next day.
		device.setTokenExpiry(DateUtils.addMinutes(Utils.now(), config.getObject(SSHTeamsAuthenticationConfiguration.class).getTrustDuration()));

		deviceDatabase.saveOrUpdate(device);
		
		return true;
	}

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		// The base content is generated first because the selectors below need elements with these
		// ids to exist.
		super.doGenerateContent(doc);
		
		String fingerprint = (String) Request.get().getSession().getAttribute(DEVICE_FINGERPRINT);
		String name = (String) Request.get().getSession().getAttribute(DEVICE_NAME);
		
		// val sets the input values that get submitted; text fills the read-only display elements.
		doc.selectFirst("#authorizedFingerprint").val(fingerprint);
		doc.selectFirst("#name").val(name);
		doc.selectFirst("#ipAddress").text(Request.get().getRemoteAddr());
		doc.selectFirst("#displayFingerprint").text(fingerprint);
		doc.selectFirst("#displayName").text(name);
		
		/**
		 * Has this fingerprint been previously registered?
		 */
		AuthenticationState state = authenticationService.getCurrentState();
		try {
			Device device = deviceDatabase.getPersonalObject(Device.class, state.getUser(), SearchField.eq("fingerprint", fingerprint));
			// The user skips the prompt only when both fingerprint and name match; a new name
			// shows the form, and submitting it renames the device through doForm.
			if(device.getName().equals(name)) {
				
				// Refreshes token, address and expiry just as doForm does, but keeps the stored
				// name, owner and public key.
				device.setLastToken(String.format("tk_%s", Utils.generateRandomAlphaNumericString(64)));
				device.setLastIPAddress(Request.get().getRemoteAddr());
				device.setTokenExpiry(DateUtils.addMinutes(Utils.now(), config.getObject(SSHTeamsAuthenticationConfiguration.class).getTrustDuration()));
				// After the save, the line below throws the result of completeAuthentication, so
				// rendering stops and the page is never shown.
				deviceDatabase.saveOrUpdate(device);
				
				/**
				 * Nothing to do, we are done
				 */
				throw authenticationService.completeAuthentication(state, Optional.empty()).maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
			} else {
				/**
				 * Present option to accept/denied
				 */
			}
		} catch (ObjectNotFoundException e) {
			/**
			 * Present option to accept/denied
			 */
		}
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		return true;
	}

	@Override
	public String getAuthenticatorUUID() {
		return UUID;
	}

	// Returned by getAuthenticatorUUID as this page's identifier.
	public static final String UUID = "46b602ad-7e2b-4c93-8533-cfd556f331be";

}
