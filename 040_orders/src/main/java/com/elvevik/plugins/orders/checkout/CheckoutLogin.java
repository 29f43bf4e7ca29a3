/*
 * Serves the customer login page for one order and starts authentication for the entered username.
 * generateContent points the page's form back at this same path, so the submission reaches
 * processForm. processForm looks up the user and builds a TemporaryAuthenticationPolicy that
 * requires one authentication module. It then creates an authentication state whose final target
 * is customer-post-login for the same UUID. The next step is delivered by throwing a redirect, and
 * any other failure is logged and reported as a bad username.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.TemporaryAuthenticationPolicy;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "customer-login/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" } )
@PageProcessors(extensions = { "i18n" } )
public class CheckoutLogin extends VendorPage implements FormProcessor<CheckoutLogin.Login> {

	private static Logger log = LoggerFactory.getLogger(CheckoutLogin.class);
   
    
    String uuid;
    
    @Autowired
    private CRMUserDatabase userDatabase;
	@Autowired
	private PageCache pageCache;
	@Autowired
	private AuthenticationService authenticationService;

	public interface Login {
		
		String getUsername();

	}
	
	@Override
	public String getUri() {
		return "customer-login";
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);
		
		// The action carries the UUID, so the submitted form maps back to customer-login/{uuid}
		// for the same order.
		document.selectFirst("#loginForm").attr("action", "/app/ui/customer-login/" + uuid);
		
	}
	
	@Override
	public boolean processForm(Document document, Login form) {
		try {
			
			User user = userDatabase.findUser(form.getUsername());
			
			AuthenticationPolicy policy = new TemporaryAuthenticationPolicy();
			policy.setName("Customer Login");
			// The module is looked up by a fixed UUID, and it is the only authenticator this
			// policy requires.
			policy.getRequiredAuthenticators().add(authenticationService.getAuthenticationModuleByUUID("51358173-d5cb-4d34-9f7d-2bb1d38160ae"));
			
			AuthenticationState state = authenticationService.createAuthenticationState(policy, new UriRedirect("/app/ui/customer-post-login/" + uuid), user);
			// The value returned by nextRedirectOrFinish is thrown, so success never falls through
			// and the catch below must pass it on.
			throw state.nextRedirectOrFinish(pageCache);
		} catch (Throwable e) {
			// The catch takes every Throwable, so without this check the redirect thrown above
			// would be treated as a login error.
			if(e instanceof PageRedirect) {
				throw (PageRedirect)e;
			}
			log.error("Login failed", e);
			Feedback.error("customer", "badUsername.txt");
		}
		// This is reached only after a failure that is not a redirect, because the try block
		// always ends by throwing.
		return false;
	}

	@Override
	public Class<Login> getFormClass() {
		return Login.class;
	}
}
