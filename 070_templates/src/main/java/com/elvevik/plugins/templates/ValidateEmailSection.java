/*
 * Wizard step that emails a verification code when rendered and later checks the code the user
 * submits for that address. The constructor fixes the address and resource key. processSection
 * binds the page's object renderer to the key and triggers the email. onValidate runs after the
 * base validation and compares the submitted code. Both service calls run as the system tenant.
 */
package com.elvevik.plugins.templates;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.DefaultWizardSection;
import com.elvevik.api.ui.wizards.WizardState;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class ValidateEmailSection extends DefaultWizardSection {

	@Autowired
	private EmailVerificationService emailService;
	
	@Autowired
	private TenantService tenantService; 
	
	String emailAddress;
	String resourceKey;
	
	public ValidateEmailSection(String emailAddress, String resourceKey) {
		// Template path is the class name as a resource path:
		// /com/elvevik/plugins/templates/ValidateEmailSection.html.
		super(resourceKey, "validateEmail", "/" + ValidateEmailSection.class.getName().replace(".", "/") + ".html", 0);
		this.emailAddress = emailAddress;
		this.resourceKey = resourceKey;
	}
	
	protected void processSection(Document document, Element page, Page parent) throws IOException {

		document.selectFirst("#objectRenderer").attr("jad:handler", resourceKey);

		tenantService.asSystem( () -> emailService.verifyEmail(emailAddress));
	}
	
	public String getBundle() {
		return resourceKey;
	}
	
	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		
		super.onValidate(object, state);
		
		tenantService.asSystem( () -> {
			// The cast requires the wizard to bind a ValidateEmail object; any other type fails
			// with ClassCastException.
			ValidateEmail obj = (ValidateEmail)object;
			if(!emailService.assertCode(emailAddress, obj.getCode())) {
				// Throwing here rejects the step, so the wizard cannot advance with a wrong code.
				throw new IllegalStateException("The code is incorrect!");
			}
		});
	}
}
