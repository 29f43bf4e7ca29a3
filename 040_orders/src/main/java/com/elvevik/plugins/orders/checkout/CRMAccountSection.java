/*
 * Supplies the checkout wizard step that collects a new CRM user's full name and email, validates
 * the address, and creates or links the user when the wizard finishes. A CRMUser stashed under
 * "crmUsers" in the object service marks a user who is already known. With such a user present,
 * the section hides itself and adds nothing to the review, and finish reuses that user instead of
 * building one from the CRMAccount. Validation rejects free-mail domains for everyone. For callers
 * without write permission on users it also checks deliverability, which can reject the address or
 * insert an extra email-validation page. finish links the user to the wizard's Customer, saves it
 * and stores it in the wizard state.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.templates.EmailVerificationService;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.plugins.templates.ValidateEmailSection;
import com.elvevik.utils.ObjectUtils;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class CRMAccountSection extends CustomerSection {

	public CRMAccountSection() {
		super("customer", Integer.valueOf(1000));
	}
	
	@Autowired
	private UserService userService; 
	
	@Autowired
	private EmailVerificationService emailService;

	@Autowired
	private App applicationService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private MessageService messageService;
	
	@Autowired
	private ObjectService objectService;
	
	@Override
	public boolean isHidden() {
		// The step is shown only when no logged-in CRM user is stashed; the same check decides the
		// review block and the user handling in finish.
		return objectService.peekStash("crmUsers", CRMUser.class)!=null;
	}
	
	@Override
	public void processReview(Document document, WizardState state) {
		
		// The review block is appended inside the #wizardContent element, so the review page must
		// contain an element with that id.
		var content = document.selectFirst("#wizardContent");
		var user = objectService.peekStash("crmUsers", CRMUser.class);
		if(Objects.isNull(user)) {
			var account = ObjectUtils.assertObject(state.getObject(this), CRMAccount.class);
			// Builds a header, a description and a two-column row that pairs localized labels with
			// the account's full name and email; jsoup's text() inserts those values as text, so
			// markup typed into a name is not interpreted.
			content.appendChild(new Element("div").addClass("col-12 w-100 my-3")
				.appendChild(new Element("h4").attr("jad:i18n", "review.credentials.header").attr("jad:bundle", "customer"))
				.appendChild(new Element("p").attr("jad:bundle", "customer").attr("jad:i18n", "review.credentials.desc"))
				.appendChild(new Element("div").addClass("row")
					.appendChild(new Element("div").addClass("col-3").appendChild(
						new Element("span").attr("jad:bundle", "customer").attr("jad:i18n", "fullname.name")	
					))
					.appendChild(new Element("div").addClass("col-9").appendChild(
						new Element("span")
							.appendChild(new Element("strong")
								.text(account.getFullname()))
					))
					.appendChild(new Element("div").addClass("col-3").appendChild(
						new Element("span").attr("jad:bundle", "createAccount").attr("jad:i18n", "email.name")	
					))
					.appendChild(new Element("div").addClass("col-9").appendChild(
						new Element("span")
							.appendChild(new Element("strong")
								.text(account.getEmail()))
					))
				)
			);
		}
	}
	
	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {

		CRMAccount account = ObjectUtils.assertObject(object, CRMAccount.class);
		
		if(emailService.isFreeDomain(account.getEmail())) {
			throw new IllegalStateException(String.format("Registration from %s domain is prohibited because it is a free email domain. Please use a business email address.",  StringUtils.substringAfter(account.getEmail(), "@")));
		}
		
		try {
			// The AccessDeniedException is used as a branch: callers with write access to users
			// skip the deliverability check below.
			permissionService.assertWrite("users");
		} catch(AccessDeniedException e) {
			switch(emailService.validateEmail(account.getEmail())) {
			case DISPOSABLE:
				throw new IllegalStateException(String.format("Registration from %s domain is prohibited because it is a suspected one-time mailbox. Please use a business email address.",  StringUtils.substringAfter(account.getEmail(), "@")));
			case INVALID:
				throw new IllegalStateException(String.format("Registration from %s domain is prohibited because it our mail provider reported the address as invalid. Please use a business email address.",  StringUtils.substringAfter(account.getEmail(), "@")));
			// A risky address is not rejected; a ValidateEmailSection is inserted as the next
			// page, autowired so that its injected services are available.
			case RISKY:
				state.insertNextPage(applicationService.autowire(new ValidateEmailSection(account.getEmail(), state.getResourceKey()) {
					@Override
					protected void processSection(Document document, Element section, Page page) throws IOException {
						// When an order is stashed, the validation message is rendered with that
						// order vendor's HTML template, and the finally block clears the override
						// even if rendering throws, so later messages use the normal template.
						var order = objectService.peekStash("orders", Order.class);
						if(Objects.nonNull(order)) {
							messageService.setOverrideTemplate(order.getVendor().getHtmlTemplate());
							try {
								super.processSection(document, section, page);
							} finally {
								messageService.clearOverrideTemplate();
							}
						} else {
							super.processSection(document, section, page);
						}
					}
				}));
				break;
			// Every other result, including a valid address, passes validation.
			default:
				break;
			}
		}
		
	}
	
	@Override
	public void finish(WizardState state) {
		
		var user  = objectService.peekStash("crmUsers", CRMUser.class);
		// A Customer must already be in the wizard state, since the user is linked to it in both
		// branches.
		var customer = ObjectUtils.assertObject(state.getObject(Customer.class), Customer.class);
		
		if(Objects.isNull(user)) {
			var account = ObjectUtils.assertObject(state.getObject(CRMAccount.class), CRMAccount.class);
			user = new CRMUser();
			user.setName(account.getFullname());
			user.setEmail(account.getEmail());
		} 

		// A stashed existing user is also reassigned to this customer before saving.
		user.setCustomer(customer);
		userService.saveOrUpdate(user);
		// Storing the user in the wizard state lets later steps read the account created or linked
		// here.
		state.saveObject(user);
		
	}

}
