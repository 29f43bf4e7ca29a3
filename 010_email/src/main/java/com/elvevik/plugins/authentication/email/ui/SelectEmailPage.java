/*
 * Lets the current user choose which of their email addresses to use for email authentication.
 * Rendering resets the provider's state for the user and fills a dropdown whose option keys are
 * SHA-512 hex hashes and whose labels are masked addresses. On submit, doForm hashes the user's
 * addresses again to find the submitted key, stores the matching address in the session under a
 * key that includes the user UUID, and redirects to EmailAuthenticationPage. If no address
 * matches, it redirects back here with an error.
 */
package com.elvevik.plugins.authentication.email.ui;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.plugins.authentication.email.EmailAuthenticationProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = {"jquery","bootstrap","fontawesome","elvevik-utils"})
@PageProcessors(extensions = {"i18n"})
public class SelectEmailPage extends AuthenticationPage<SelectEmailPage.SelectionForm> {
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache; 

	@Autowired
	private EmailAuthenticationProvider emailProvider; 
	
	public SelectEmailPage() {
		super(SelectionForm.class);
	}
	
	@Override
	public String getUri() {
		return "select-email";
	}

	@Override
	public String getBundle() {
		return "emailAuthentication";
	}
	
	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		
		// Runs on every render, before the options are built.
		emailProvider.resetAuthentication(authenticationService.getCurrentState().getUser());
		
		DropdownInput dropdown = new DropdownInput("emailAddress", "emailAuthentication"); 
		doc.selectFirst("#dropdownHolder").appendChild(dropdown.renderInput()); 
		
		// Options are keyed by a hash of the address so the real address is never sent to the page
		Map<String,String> values = new HashMap<String, String>();
		
		if(StringUtils.isNotBlank(authenticationService.getCurrentState().getUser().getEmail())) {
			// The primary address goes in the same map as the others, so if an address also
			// appears in getOtherEmail it produces the same key and ends up as one option.
			values.put(DigestUtils.sha512Hex(authenticationService.getCurrentState().getUser().getEmail()),  EmailAuthenticationPage.maskEmailAddress(authenticationService.getCurrentState().getUser().getEmail()));
		}
		
		for(String email : authenticationService.getCurrentState().getUser().getOtherEmail()) {
			values.put(DigestUtils.sha512Hex(email), EmailAuthenticationPage.maskEmailAddress(email));
		}
		
		
		String defaultValue = "";
		// A blank primary address leaves the default as the empty string, so no option is
		// preselected by key.
		if(StringUtils.isNotBlank(authenticationService.getCurrentState().getUser().getEmail())) {
			defaultValue = DigestUtils.sha512Hex(authenticationService.getCurrentState().getUser().getEmail());
		}
		
		dropdown.renderValues(values, defaultValue, false);
		
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, SelectionForm form)
			throws AccessDeniedException, FileNotFoundException {
		
		List<String> emails = new ArrayList<String>();
		// The candidates are rebuilt from the user's own addresses, so a submitted value is
		// accepted only if it hashes to one of them.
		if(StringUtils.isNotBlank(state.getUser().getEmail())) {
			emails.add(state.getUser().getEmail());
		}
		for(String other : state.getUser().getOtherEmail()) {
			emails.add(other);
		}
		
		for(String email : emails) {
			if(DigestUtils.sha512Hex(email).equals(form.getEmailAddress())) {
				// Only the exact string "true" sets the flag, and that session attribute is not
				// keyed by user.
				if("true".equals(form.getSetAsDefault())) {
					Request.get().getSession().setAttribute("setDefaultEmailAddress", Boolean.TRUE);
				}
				
				Request.get().getSession().setAttribute("selectedEmailAddress-" + state.getUser().getUuid(), email);
				// Leaves the method by throwing a redirect, so the first matching address wins.
				throw new PageRedirect(pageCache.resolvePage(EmailAuthenticationPage.class));
			}
		}
		
		// Reached when nothing matched, including when the user has no addresses or emailAddress
		// is null.
		Feedback.error("emailAuthentication", "selectError.text");
		throw new PageRedirect(pageCache.resolvePage(SelectEmailPage.class));
		
		
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		return true;
	}

	@Override
	public String getAuthenticatorUUID() {
		return "ec9edea0-e01d-46d7-a452-9ae00cedfcad";
	}

	// Bound to the submitted form through the constructor's SelectionForm.class; emailAddress
	// carries the hash key, not the address.
	public interface SelectionForm {
		String getEmailAddress();

		String getSetAsDefault();
	}

}
