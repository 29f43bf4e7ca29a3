/*
 * Lets the user pick which of their phone numbers receives the verification code. Content
 * generation lists the mobile number and any other numbers in a dropdown, showing each number
 * masked and using its SHA-512 hex digest as the option value. Form handling recomputes those
 * digests to find the chosen number and stores it in the session. It then resets the pending phone
 * authentication and redirects to the next step, or returns to this page with an error when
 * nothing matches.
 */
package com.elvevik.plugins.verification.phone;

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
import com.elvevik.plugins.authentication.phone.PhoneAuthenticationProvider;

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
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" } )
@PageProcessors(extensions = { "i18n" })
public class SelectPhonePage extends AuthenticationPage<SelectionForm> {

	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache; 

	@Autowired
	private PhoneAuthenticationProvider phoneProvider;
	
	public SelectPhonePage() {
		super(SelectionForm.class);
	}

	public String getUri() {
		return "select-phone";
	}
	
	public String getBundle() {
		return "phoneConfiguration";
	}

	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		
		DropdownInput dropdown = new DropdownInput("telephoneNumber", "phoneConfiguration");
		// The page template must contain an element with id dropdownHolder, or selectFirst finds
		// nothing to append to.
		doc.selectFirst("#dropdownHolder").appendChild(dropdown.renderInput());
		
		
		// Options are keyed by digest, so the raw number never reaches the page; a number listed
		// twice has one digest and so appears only once.
		Map<String,String> values = new HashMap<>();

		if(StringUtils.isNotBlank(authenticationService.getCurrentState().getUser().getMobilePhone())) {
			values.put(DigestUtils.sha512Hex(authenticationService.getCurrentState().getUser().getMobilePhone()), 
					PhoneUtils.maskTelephoneNumber(authenticationService.getCurrentState().getUser().getMobilePhone()));
		}
		
		if(authenticationService.getCurrentState().getUser().getOtherTelephone() != null) {
			for(String telephone : authenticationService.getCurrentState().getUser().getOtherTelephone()) {
				values.put(DigestUtils.sha512Hex(telephone), 
						PhoneUtils.maskTelephoneNumber(telephone));
			}
		}
		// With no mobile number the default stays empty and no option is preselected.
		String defaultValue = "";
		if(StringUtils.isNotBlank(authenticationService.getCurrentState().getUser().getMobilePhone())) {
			
			defaultValue = DigestUtils.sha512Hex(authenticationService.getCurrentState().getUser().getMobilePhone());
		}
		dropdown.renderValues(values, defaultValue, false);
		
		
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, SelectionForm form)
			throws AccessDeniedException, FileNotFoundException {
		
		// The mobile number and the numbers from getOtherTelephone are matched, by recomputing
		// each digest and comparing it with the submitted value.
		List<String> telephones = new ArrayList<>();
		// The mobile number is checked before the other numbers, and the first digest that matches
		// wins.
		if(StringUtils.isNotBlank(state.getUser().getMobilePhone())) {
			telephones.add(state.getUser().getMobilePhone());
		}
		if(state.getUser().getOtherTelephone() != null) {
			telephones.addAll(state.getUser().getOtherTelephone());
		}
		for(String telephone : telephones) {
			if(DigestUtils.sha512Hex(telephone).equals(form.getTelephoneNumber())) {
				// Only the exact string "true" sets the flag; any other value or null leaves the
				// session unchanged.
				if("true".equals(form.getSetAsDefault())) {
					Request.get().getSession().setAttribute("setDefaultTelephone", true);
				}
				// The user's UUID is part of the key, so selections for different users in one
				// session stay apart.
				Request.get().getSession().setAttribute("selectedTelephoneNumber-" + state.getUser().getUuid(), telephone);
				// The code pending for the number shown before is dropped, so a new one is called to this number.
				phoneProvider.resetAuthentication(state.getUser());
				// Both outcomes leave by throwing, so doForm never returns normally.
				throw authenticationService.getCurrentState().nextRedirectOrFinish(pageCache);
			}
		}

		// A value that matches no current number, such as a stale or altered digest, gets this
		// error and a fresh page.
		Feedback.error("phoneConfiguration", "selectError.text");
		throw new PageRedirect(pageCache.resolvePage(SelectPhonePage.class));
	}

	// The page is offered in every authentication state.
	public boolean canAuthenticate(AuthenticationState state) {
		return true;
	}

	@Override
	public String getAuthenticatorUUID() {
		return "2366f462-0b9a-4aaf-8cb4-44266c6aea87";
	}

}
