/*
 * Serves the setup-phone page, where a user adds a telephone number and picks how it will be
 * verified. Rendering either shows a dropdown of registered validation pages or carries a choice
 * already in the session in a hidden field. The form handler normalises the number through the
 * phone service, rejects numbers the user already has, records the number and flags in the
 * session, and redirects to the chosen validation page. As a post-authenticator page it is needed
 * after login only while prompting is enabled and the user has fewer numbers than the configured
 * minimum.
 */
package com.elvevik.plugins.verification.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.elvevik.api.app.I18N;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.api.user.User;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class EnterPhonePage extends AuthenticationPage<EnterPhonePage.PhoneForm> implements PostAuthenticatorPage {

    // Session key whose non-blank value replaces the dropdown with a hidden field that fixes the
    // validation action.
    public static final String SELECTED_VALIDATION = "selectedValidation";

    @Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private PageCache pageCache;

    @Autowired
	private SingletonObjectDatabase<PhoneVerificationConfiguration> phoneConfig;

	@Autowired
	private PhoneVerificationService phoneService;

	public EnterPhonePage() {
		super(PhoneForm.class);
	}

	@Override
	public String getUri() {
		return "setup-phone";
	}

	@Override
	public String getBundle() {
		return PhoneVerificationConfiguration.RESOURCE_KEY;
	}

	protected void doGenerateContent(Document doc) throws FileNotFoundException {

		// Temporary policies drop the policy notice; other policies fill its text argument with
		// the configured minimum number count.
		var policy = authenticationService.getCurrentState().getPolicy();
		if(policy.isTemporary()) {
			doc.selectFirst("#policy").remove();
		} else {
			doc.selectFirst("#policyText").attr("jad:arg0", 
					String.valueOf(phoneConfig.getObject(PhoneVerificationConfiguration.class).getMinimumPhonesRequired()));
		}
		
		var validation = (String)Request.get().getSession().getAttribute(SELECTED_VALIDATION);
		if(StringUtils.isNotBlank(validation)) {
			doc.selectFirst("#dropdownHolder").empty();
        	doc.selectFirst("#dropdownHolder").appendChild(Html.input("hidden", "validationAction", validation));
		} else {
			var dropdown = new DropdownInput("validationAction", PhoneVerificationConfiguration.RESOURCE_KEY);
        	doc.selectFirst("#dropdownHolder").appendChild(dropdown.renderInput());
			
        	Map<String,String> values = new HashMap<>();
        	// Pages whose authenticator UUID resolves to no provider are left out; each remaining
        	// provider is listed under its authenticator key, with a label looked up in that key's
        	// bundle.
        	for(AuthenticationPage<?> provider : phoneService.getValidationPages()) {
        		AuthenticationProvider authenticator = authenticationService.getAuthenticationProviderByUUID(provider.getAuthenticatorUUID());
        		if(Objects.isNull(authenticator)) {
        			continue;
        		}
        		values.put(authenticator.getAuthenticatorKey(),
        				I18N.getResource(authenticator.getAuthenticatorKey(),
        				authenticator.getAuthenticatorKey() + ".validation.text"));
        	}

			dropdown.renderValues(values, StringUtils.defaultString(validation), false);
		}
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, PhoneForm form) throws AccessDeniedException, FileNotFoundException {
		try {
			// Checked before parsing, so a missing choice is reported even when the number is also
			// bad.
			if(StringUtils.isBlank(form.getValidationAction())) {
				Feedback.error(PhoneVerificationConfiguration.RESOURCE_KEY, "selectAction.text");
				return false;
			}
			
			// The number is normalised to E.164, so the comparisons below match the same number
			// typed in different formats; a parse failure lands in the outer catch, which shows
			// its message.
			String validated = phoneService.validateNumber(form.getTelephoneNumber());
			
			/* Check this is not the same number */
			for(var p : state.getUser().getOtherTelephone()) {
				try {
					var v = phoneService.validateNumber(p);
					if(v.equals(validated)) {
						Feedback.error(PhoneVerificationConfiguration.RESOURCE_KEY, "phoneAlreadyExists.error");
						return false;
					}
				} catch (NumberFormatException | NumberParseException fe) {
					// we will allow this
				}
			}
			
			/* Check this is not the same number */
			if(StringUtils.isNotBlank(state.getUser().getMobilePhone())) {
				try {
					var v = phoneService.validateNumber(state.getUser().getMobilePhone());
					if(v.equals(validated)) {
						Feedback.error(PhoneVerificationConfiguration.RESOURCE_KEY, "phoneAlreadyExists.error");
						return false;
					}
				} catch (NumberFormatException | NumberParseException nfe) {
					// we will allow this
				}
			}
			
			// Only the exact string true sets the default flag; any other value leaves any
			// existing flag untouched.
			if("true".equals(form.getSetAsDefault())) {
				Request.get().getSession().setAttribute(PhoneVerificationService.SET_DEFAULT_TELEPHONE, Boolean.TRUE);
			}
			// The number is keyed by the user's UUID and stored in the session, so it outlives
			// this request.
			Request.get().getSession().setAttribute(PhoneVerificationService.SELECTED_TELEPHONE + state.getUser().getUuid(), validated);
			Request.get().getSession().setAttribute(PhoneVerificationService.ADD_TELEPHONE, Boolean.TRUE);
			
			// The redirect is thrown, so on success the method never returns normally.
			throw new PageRedirect(pageCache.resolvePage(authenticationService.getAuthenticationPage(form.getValidationAction())));
		} catch (NumberParseException e) {
			Feedback.error(e.getMessage());
			return false;
		}
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		return true;
	}

	@Override
	protected boolean isRedirectInSession() {
		return false;
	}

	@Override
	public String getAuthenticatorUUID() {
		return "2366f462-0b9a-4aaf-8cb4-44266c6aea87";
	}

	public interface PhoneForm {
		String getTelephoneNumber();
		
		String getSetAsDefault();
		
		String getValidationAction();
	}

	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		// Example: with prompting on and a minimum of 2, a user with a mobile number and one other
		// number counts 2, which is not below 2, so the page is skipped; with only the mobile
		// number the count is 1 and the page is shown.
		return policy.isLoginPolicy() && 
				phoneConfig.getObject(PhoneVerificationConfiguration.class).getPromptForPhones() &&
				countPhones(user) < phoneConfig.getObject(PhoneVerificationConfiguration.class).getMinimumPhonesRequired();
	}

	private int countPhones(User user) {
		// A blank mobile number counts as none.
		return user.getOtherTelephone().size() + (StringUtils.isBlank(user.getMobilePhone()) ? 0 : 1);
	}
}
