/*
 * Completes the Windows login flow by filling form fields of the rendered page from the current
 * authentication state. A Windows user is saved first. The page then gets the display name, the
 * encrypted username and password when the session holds a secret, the account flags and the
 * user's local policy list. Finally it publishes a WindowsLoginEvent and records usage, once in
 * the current tenant and again as system for any other tenant. Any failure surfaces as
 * IllegalStateException.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.events.EventService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.windows.users.WindowsUser;
import com.elvevik.utils.Curve25519Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" } )
public class CompleteWindowsLoginPage extends HtmlPage {

	// Key under which each login is written to the usage log, in both the tenant and the system
	// log.
	public static final String WINDOWS_LOGIN_EVENT = "windowsLoginEvent";
	
	static Logger log = LoggerFactory.getLogger(CompleteWindowsLoginPage.class);
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private UsageService usageService;
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private CredentialProviderService credentialProviderService;
	
	@Autowired
	private TenantService tenantService;
	
	@Override
	public String getUri() {
		return "windows-complete-login";
	}

	@Override
	protected void generateContent(Document document) throws FileNotFoundException, IOException {
		
		super.generateContent(document);
		
		
		AuthenticationState state = authenticationService.getCurrentState();
		
		try {
			// Only WindowsUser instances are saved here; other user types are not written by this
			// page.
			if(state.getUser() instanceof WindowsUser) {
				userService.saveOrUpdate(state.getUser());
			}
			
			document.selectFirst("#displayName").text(state.getUser().getName());
			
			// A value under "secret" that is not a byte array throws ClassCastException, which the
			// catch below wraps.
			byte[] secret = (byte[]) Request.get().getSession().getAttribute("secret");
			// The username and password fields are filled only when the session holds a secret.
			if(Objects.nonNull(secret)) {
				
				document.select("#username").first().val(Curve25519Utils.encrypt(secret, state.getUser().getUsername(), "username"));
				
				String password = (String) state.getAttribute("password");
				document.select("#password").first().val(Curve25519Utils.encrypt(secret, password, "password"));
			}
			
			// Inverse of the check above: "false" for a WindowsUser, "true" for any other user.
			document.select("#directoryAccount").first().val(String.valueOf(!(state.getUser() instanceof WindowsUser)));
			document.select("#resetCached").first().val("false");
			
			document.select("#localPolicies").first().val(credentialProviderService.generateLocalPolicies(state.getUser()));
			
			eventService.publishEvent(new WindowsLoginEvent(state.getUser().getUsername(), state.getUser().getDisplayName(), Request.getRemoteAddress()));
			usageService.log(1, state.getUser().getUuid(), state.getPolicy().getResourceKey(), WINDOWS_LOGIN_EVENT);
			
			// Outside the system tenant the same entry is logged again as system, so such a login
			// yields two usage entries; in the system tenant it yields one.
			if(!tenantService.isSystemTenant()) {
				tenantService.asSystem(() -> {
					usageService.log(1, state.getUser().getUuid(), state.getPolicy().getResourceKey(), WINDOWS_LOGIN_EVENT);
				});
			}

		} catch(Throwable t) {
			// Every Throwable, Errors included, is rethrown as IllegalStateException keeping its
			// message and cause.
			throw new IllegalStateException(t.getMessage(), t);
		}
		
	}
}
