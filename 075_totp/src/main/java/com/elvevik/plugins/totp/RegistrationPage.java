/*
 * Enrolls a new authenticator device for the current user. Rendering creates a fresh secret, shows
 * it as text and as a QR image, suggests an unused device name and offers a cancel or skip link.
 * The POST builds an unsaved device from the form and parks it in the session under the pending
 * key the provider reads. It then redirects to the authentication page for that type, where the
 * first valid code gets the device saved.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Base64;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "totp-registration/{deviceType}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class RegistrationPage extends HtmlPage {

	@Autowired
	private SingletonObjectDatabase<TotpConfiguration> configDatabase;
	
	@Autowired
	private UsageService usageService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private TotpAuthenticatorService totpService;
	
	@Autowired
	private PersonalObjectDatabase<TotpAuthenticationDevice> deviceDatabase;
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private PageCache pageCache;
	
	// Device type used in the form action, the session key and the new device; the page path
	// declares a matching {deviceType} segment.
	String deviceType;
	
	@Override
	public String getUri() {
		return "totp-registration";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		super.beforeProcess(uri, request, response);
	}
	
	@Override
	protected void generateContent(Document doc) throws FileNotFoundException {

		try {
			TotpConfiguration config = configDatabase.getObject(TotpConfiguration.class);
			AuthenticationState state = authenticationService.getCurrentState();

			// A new secret on each render. The same value fills the visible text, the form input
			// that is posted back and the QR image.
			String secretKey = totpService.generateSecretKey();

			doc.selectFirst("#totpSecretKey").text(secretKey);
			doc.selectFirst("#totpKeyInput").val(secretKey);
			doc.selectFirst("#loginForm").attr("action", "/app/ui/totp-registration/" + deviceType);
			
			int idx = 1;
			String name;
			// Picks the first name this user has not used: My X, then My X#2, then My X#3. idx++
			// returns the old value, so the first pass adds no suffix; on the second pass idx
			// becomes 3 and #2 is appended.
			do {
				name = "My " + state.getCurrentAuthenticator().getName()
						+ (idx++ == 1 ? "" : "#" + (idx - 1));
			} while (deviceDatabase.getPersonalObjectCount(TotpAuthenticationDevice.class, getUser(),
					SearchField.eq("name", name)) > 0);
			doc.selectFirst("#deviceName").val(name);
			
			String qr = Base64.getEncoder().encodeToString(
					totpService.generateRegistrationQR(secretKey, getUser()));
			Element e = doc.selectFirst("#qr");
			e.attr("src", "data:image/png;base64, " + qr);
			
			Element s = doc.selectFirst("#skipOption");
			doc.selectFirst("#totpInstructions").appendText(config.getInstructions());
			
			// With a session present the link becomes a cancel link to the home page. Otherwise it
			// offers a limited number of skips.
			if(Session.getOr().isPresent()) {
				s.empty();
				s.attr("href", state.getHomePage().getUri());
				s.appendChild(Html.i18n("totp", "cancel.text").addClass("small"));
			} else {
				// Skips left are the configured maximum minus this user's recorded skips, floored
				// at zero. A maximum of 3 with 1 used gives 2; with 5 used it gives 0 and the link
				// is removed.
				long remaining = Math.max(0, config.getMaximumSkips().intValue()
						- usageService.sumAnd(new String[] { "skipTotpRegistration", state.getUser().getUuid() }).longValue());
	
				if (config.getAllowSkip() && remaining > 0) {
					s.appendChild(Html.i18n("totp", "skip.text", remaining).addClass("small"));
				} else {
					s.remove();
				}
			}

			doc.selectFirst("#withTotp").attr("jad:arg0", state.getCurrentAuthenticator().getName());

		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private User getUser() throws FileNotFoundException {
		// Takes the user from the session when one exists, otherwise from the authentication state
		// of the login in progress.
		return Session.getOr().isPresent() ? sessionUtils.getCurrentUser() : authenticationService.getCurrentState().getUser();
	}
	
	@Override
	protected void processPost(Document document, String uri,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		TotpAuthenticationDevice newDevice = new TotpAuthenticationDevice();
		newDevice.setOwner(getUser());
		newDevice.setDeviceType(deviceType);
		newDevice.setName(request.getParameter("deviceName"));
		newDevice.setSecretKey(request.getParameter("secretKey"));
		
		// Nothing is saved here. The device waits in the session until the authentication page
		// accepts its first code.
		request.getSession().setAttribute(getSelectedDeviceAttribute(), newDevice);

		throw new PageRedirect(
				pageCache.resolvePage(authenticationService.getAuthenticationPage(deviceType)));
	}
	
	private String getSelectedDeviceAttribute() {
		// For type googleAuthenticator this gives pendingTOTPDevice_googleAuthenticator, the
		// provider's key format.
		return String.format("%s_%s", "pendingTOTPDevice", deviceType);
	}
}
