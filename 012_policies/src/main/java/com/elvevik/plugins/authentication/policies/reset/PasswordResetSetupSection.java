/*
 * Defines a wizard section that sets up the password reset authentication policy. The section is
 * visible only for three product ids. Before rendering, processSection makes sure a SelectModules
 * object is stored in the wizard state. onValidate adds a phone number page when any selected
 * module needs a phone number. finish saves either a fixed system policy, when the section is
 * hidden, or a policy built from the stored selections.
 */
package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.auth.AuthenticationModule;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.Wizard;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.utils.ObjectUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PasswordResetSetupSection extends AuthenticationModulesSection {

	@Autowired
	private RoleService roleService;
	
	@Autowired
	private AuthenticationPolicyService policyService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private ProductService productService;

	@Autowired
	private TemplateService templateService;

	/**
	 * Only the three listed product ids show this section; any other id hides it, and finish then
	 * writes the built-in default instead of using wizard input.
	 */
	public boolean isHidden() {

		switch(productService.getProductId()) {
		case LOGONBOX_EXPRESS_CLOUD:
		case LOGONBOX_EXPRESS_ONPREM:
		case LOGONBOX_EXPRESS_EC2:
			return false;
		default:
			return true;
		}
	}
	
	@Override
	protected void processSection(Document document, Element body, Page page) throws IOException {
		// A missing SelectModules is detected by getObject throwing; the catch seeds a new one, so
		// the parent renders against an existing object and a revisit keeps earlier choices.
		try {
			Wizard.getCurrentState().getObject(SelectModules.class);
		} catch(Throwable e) {
			
			SelectModules m = new SelectModules();
			m.setName("Password Reset Policy");
			
			Wizard.getCurrentState().setCurrentObject(m);
		}
		
		super.processSection(document, body, page);
	}
	
	@Override
	protected void onValidate(UUIDEntity bean, WizardState state) {
		
		SelectModules modules = ObjectUtils.assertObject(bean, SelectModules.class);
	
		boolean requiresPhoneNumber = false;
		
		for(AuthenticationModule m : modules.getRequiredModules()) {
			requiresPhoneNumber |= m.isRequiresPhoneNumber();
		}
		
		// Optional modules count only when at least one is required: an optional phone-based
		// module with requireOptional 0 adds no phone page.
		if(modules.getRequireOptional() > 0) {
			for(AuthenticationModule m : modules.getOptionalModules()) {
				requiresPhoneNumber |= m.isRequiresPhoneNumber();
			}
		}
		
		if(requiresPhoneNumber) {
			state.insertNextPage(new PhoneNumberSection()); 
		}
	}
	
	
	@Override
	public void finish(WizardState state) {
		
		// The hidden branch ignores wizard state and saves a system policy with one required
		// module, fetched by identifier, applied to the everyone role.
		if(isHidden()) {
			// Built-in default
			PasswordResetAuthenticationPolicy policy = new PasswordResetAuthenticationPolicy();
			policy.setName("Password Reset Policy");
			policy.setOptionalAuthenticators(Collections.emptyList());
			policy.setRequiredAuthenticators(Arrays.asList(authenticationService.getAuthenticationModule("51358173-d5cb-4d34-9f7d-2bb1d38160ae")));
			policy.setOptionalRequired(0);
			policy.setRoles(Arrays.asList(roleService.getEveryoneRole()));
			policy.setWeight(0);
			policy.setSystem(true);
			policyService.saveOrUpdate(policy);
			
			// Creation from the "passwordResetPolicy" template is disabled only after the default
			// policy is saved.
			templateService.disableCreation("passwordResetPolicy");
		} else {
			// This relies on processSection having stored a SelectModules; this policy is not
			// marked as system, unlike the default.
			SelectModules modules = state.getObject(SelectModules.class);
			
			PasswordResetAuthenticationPolicy policy = new PasswordResetAuthenticationPolicy();
			policy.setName(modules.getName());
			policy.setOptionalAuthenticators(modules.getOptionalModules());
			policy.setRequiredAuthenticators(modules.getRequiredModules());
			policy.setOptionalRequired(modules.getRequireOptional());
			policy.setRoles(Arrays.asList(roleService.getEveryoneRole()));
			policy.setWeight(0);	
			policyService.saveOrUpdate(policy);
		}
	}

	public Integer getWeight() {
		return 9999;
	}
}
