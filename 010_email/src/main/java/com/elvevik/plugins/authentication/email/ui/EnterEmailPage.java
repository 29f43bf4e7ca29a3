/*
 * Page where a user enters a new email address. It is shown after login when the provider asks for
 * setup and the user has fewer addresses than the minimum, or reached by redirect from the email
 * page under a temporary policy. An address matching, ignoring case, the primary or any secondary
 * address is rejected. Otherwise it is stored in the HTTP session with an add flag and an optional
 * set-default flag, and the user is redirected to the email code page, which sends a code to it
 * and saves it only once that code is accepted.
 */
package com.elvevik.plugins.authentication.email.ui;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.email.EmailAuthenticationProvider;

import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = { "i18n" })
public class EnterEmailPage extends AuthenticationPage<EnterEmailPage.SelectionForm> implements PostAuthenticatorPage {
	
	// Form fields bound by the base page; set-as-default arrives as text and counts only when it
	// equals "true".
	public interface SelectionForm { 
		String getEmailAddress(); 
		String getSetAsDefault();
	}
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache;

	@Autowired
	private EmailAuthenticationProvider emailProvider;

	public EnterEmailPage() {
		super(SelectionForm.class);
	}
	
	@Override
	public String getUri() {
		return "setup-email";
	}
	
	@Override
	public String getBundle() {
		return EmailAuthenticationProvider.EMAIL_AUTHENTICATION;
	}
	
	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		
		// Resets the provider's state for the current user each time the page is rendered.
		emailProvider.resetAuthentication(authenticationService.getCurrentState().getUser());
		
		/*
		 * if this is temporary, e.g. for changing the current email address, then there
		 * is no requirement (we don't know how it is being used), so just remove the
		 * policy note. Otherwise, update with the minimum number required. 
		 */
		if(authenticationService.getCurrentState().getPolicy().isTemporary()) {
			doc.selectFirst("#policy").remove();
		} else {
			// The configured minimum becomes the first argument of the policy text, e.g. "2" for a
			// minimum of two addresses.
			doc.selectFirst("#policyText").attr("jad:arg0", String.valueOf(emailProvider.getMinimumEmailAddressesRequired()));
		}
		
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, SelectionForm form)
			throws AccessDeniedException, FileNotFoundException {
		
		for(var emailAddress : state.getUser().getOtherEmail()) {
			if(emailAddress.toLowerCase().equals(form.getEmailAddress().toLowerCase())) {
				Feedback.error(EmailAuthenticationProvider.EMAIL_AUTHENTICATION, "emailAlreadyExists.error");
				return false;
			}
		}
		
		if(StringUtils.isNotBlank(state.getUser().getEmail()) ) {
			if(form.getEmailAddress().toLowerCase().equals(state.getUser().getEmail().toLowerCase())) {
				Feedback.error(EmailAuthenticationProvider.EMAIL_AUTHENTICATION, "emailAlreadyExists.error");
				return false;
			}
		} 
		
		if("true".equals(form.getSetAsDefault()))
			Request.get().getSession().setAttribute(EmailAuthenticationPage.SET_DEFAULT_EMAIL_ADDRESS, Boolean.TRUE);
		// The add flag is always set; the email page reads both flags after the code is accepted.
		Request.get().getSession().setAttribute(EmailAuthenticationPage.ADD_EMAIL_ADDRESS, Boolean.TRUE);

		Request.get().getSession().setAttribute(EmailAuthenticationPage.SELECTED_EMAIL_ADDRESS + state.getUser().getUuid(), form.getEmailAddress());
		
		// Success ends in a redirect exception, so this method never returns true; the address is
		// saved only by the email page.
		throw new PageRedirect(pageCache.resolvePage(EmailAuthenticationPage.class));
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		/*
		 * TODO
		 * Anything, accept ourself. If this were the case, then how would we add an
		 * email if we do not already have one?
		 */
		return true;
	}

	@Override
	public String getAuthenticatorUUID() {
		return "ec9edea0-e01d-46d7-a452-9ae00cedfcad";
	}
	
	@Override
	protected boolean isRedirectInSession() {
		return false;
	}
	
	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		// E.g. a login policy, prompting enabled, a minimum of 2 and a user with one address gives
		// true, so this page runs after login.
		return policy.isLoginPolicy() 
				&& emailProvider.isUserSetupRequired()
				&& !emailProvider.hasSufficientCredentials(user);
	}

}
