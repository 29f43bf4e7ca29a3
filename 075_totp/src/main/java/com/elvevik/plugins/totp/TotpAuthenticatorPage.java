/*
 * Renders the code-entry login page for one kind of one-time-password device, which a subclass
 * names through getDeviceResourceKey. doGenerateContent checks for a provider and a user, then
 * picks a device with assertDevice. It stores that device in the HTTP session under a per-kind
 * attribute, adjusts the markup and hands off to the base page. canAuthenticate decides from the
 * session, the stored devices, the policy and the singleton configuration whether this method can
 * be offered.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.app.I18N;
import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.Session;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.FakeUser;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.ui.CodeAuthenticationPage;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class TotpAuthenticatorPage extends CodeAuthenticationPage {

	/**
	 * Prefix of the session attribute that holds the chosen device; getSelectedDeviceAttribute
	 * appends the device kind so each kind keeps its own selection.
	 */
	public static final String SELECTED_DEVICE = "pendingTOTPDevice";
	
	static Logger log = LoggerFactory.getLogger(TotpAuthenticatorPage.class);
	
	@Autowired
	private PersonalObjectDatabase<TotpAuthenticationDevice> deviceDatabase;
	
	@Autowired
	private SingletonObjectDatabase<TotpConfiguration> configDatabase;
	
	@Autowired
	private PageCache pageCache;
	
	@Override
	protected boolean isRedirectInSession() {
		return false;
	}

	@Override
	public String getBundle() {
		return getProvider().getBundle();
	}

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		
		AuthenticationState state = authenticationService.getCurrentState();
		AuthenticationProvider provider = authenticationService.getAuthenticationProviderByUUID(getAuthenticatorUUID());
		
		// With no provider for this page's UUID there is nothing to authenticate against, so the
		// user goes back to login.
		if(Objects.isNull(provider)) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}

		// getUser reads from either a live session or the pending authentication state, so at
		// least one of them must be present.
		if(!Session.getOr().isPresent() && !state.hasUser()) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
		
		
		TotpAuthenticationDevice device = (TotpAuthenticationDevice) Request.get().getSession().getAttribute(getSelectedDeviceAttribute());
		
		// Under a temporary policy with no device chosen yet, the user is sent to register a
		// device instead of entering a code.
		if(Objects.isNull(device) && state.getPolicy().isTemporary()) {
			throw getRegistationRedirect(provider);
		}
		
		User user = getUser();
		Collection<TotpAuthenticationDevice> devices = deviceDatabase.getPersonalObjects(TotpAuthenticationDevice.class, user, 
				SearchField.eq("deviceType", provider.getAuthenticatorKey()));
		
		TotpAuthenticationDevice selectedDevice = assertDevice(user, devices);
		Request.get().getSession().setAttribute(getSelectedDeviceAttribute(), selectedDevice);

		// The switch-device link, which points at the controller's selectDevice endpoint, is shown
		// only when the user owns more than one device of this kind.
		if(devices.size() > 1) {
			doc.selectFirst("#actions").appendChild(
					Html.a(
							"/app/api/totp/selectDevice/" + selectedDevice.getDeviceType())
						.addClass("text-decoration-none")
						.appendChild(new Element("sup").appendChild(Html.i18n("totp", "selectAltDevice.text")))
				);
		}
		
		doc.selectFirst("#action").attr("jad:arg0", selectedDevice.getName());
		
		// App-generated codes cannot be resent, so the resend link is removed.
		doc.selectFirst("#resendCode").remove();
		
		super.doGenerateContent(doc);
	}

	private String getSelectedDeviceAttribute() {
		// For example, a resource key of googleAuthenticator gives the attribute name
		// pendingTOTPDevice_googleAuthenticator.
		return String.format("%s_%s", SELECTED_DEVICE, getDeviceResourceKey());
	}

	protected Redirect getRegistationRedirect(AuthenticationProvider provider) {
		return new UriRedirect("/app/ui/totp-registration/" + provider.getAuthenticatorKey());
	}

	private User getUser() throws FileNotFoundException {
		
		User user;
		if(Session.getOr().isPresent()) {
			user = sessionUtils.getCurrentUser();
		} else {
			user = authenticationService.getCurrentState().getUser();
		}
		
		return user;
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		
		TotpConfiguration config = configDatabase.getObject(TotpConfiguration.class);
		
		try {

			Collection<TotpAuthenticationDevice> devices = deviceDatabase.getPersonalObjects(TotpAuthenticationDevice.class, state.getUser(), 
					SearchField.or(SearchField.eq("deviceType", getDeviceResourceKey())));
			
			// True when a device is already chosen, the user owns one of this kind, or the policy
			// is temporary. Otherwise a login policy qualifies if it requires a password or needs
			// more than one optional step with at least one done, and the configuration allows
			// login registration. For example, no password, two optional steps required and one
			// completed passes if allowLoginRegistration is true.
			return Objects.nonNull(Request.get().getSession().getAttribute(getSelectedDeviceAttribute())) ||
					!devices.isEmpty() ||
					state.getPolicy().isTemporary() ||
					(state.getPolicy().isLoginPolicy() && 
					 (state.getPolicy().getPasswordRequired() ||
							 (state.getOptionalRequired() > 1 && state.getOptionalCompleted() > 0)) &&
					 config.getAllowLoginRegistration());
			
		} catch (ObjectNotFoundException e) {
			return false;
		}

	}
	
	protected abstract String getDeviceResourceKey();

	private TotpAuthenticationDevice assertDevice(User user, Collection<TotpAuthenticationDevice> devices)  {
		
		// A FakeUser gets an unsaved placeholder device named after the device kind, so no lookup
		// or redirect happens.
		if(user instanceof FakeUser) {
			TotpAuthenticationDevice device = new TotpAuthenticationDevice();

			device.setOwner(user);
			device.setDeviceType(getDeviceResourceKey());
			device.setName(String.format("My %s", I18N.getResource("totp", getDeviceResourceKey() + ".name")));
			return device;
		}
		
		TotpAuthenticationDevice device = (TotpAuthenticationDevice) Request.get().getSession().getAttribute(getSelectedDeviceAttribute());
		if(Objects.nonNull(device)) {
			return device;
		}
		
		// No device and no selection means the user must register a device first.
		if(devices.isEmpty()) {
			throw getRegistationRedirect(authenticationService.getAuthenticationProviderByUUID(getAuthenticatorUUID()));
		} 
		
		// Several devices with none selected send the user to this provider's device selection
		// page.
		if(devices.size() > 1) {
			throw new UriRedirect("/app/ui/totp-select-device/" + authenticationService.getAuthenticationProviderByUUID(getAuthenticatorUUID()).getAuthenticatorKey());
		}
		
		return devices.iterator().next();
	}
}
