/*
 * Lets a visitor without a login create a customer and a CRM account during checkout, and links
 * them to the order being placed. The wizard runs a customer-creation section and then a CRM
 * account section. When it finishes, it takes the order stashed under "orders" and saves it with
 * the wizard's customer. It also saves that customer with the account's email among its invoice
 * emails, and puts the order into wizard state. The complete page then redirects to a
 * session-stored redirect if one exists, and otherwise to the checkout review of that order.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Extension
@Component
public class CustomerWizard extends AbstractWizard {
	
	public static final String CUSTOMER_WIZARD = "customer";

	@Autowired
	private App applicationService;
	
	@Autowired
	private OrderService orderService;
	
	@Autowired
	private ObjectService objectService;
	
	@Autowired
	private TenantAwareObjectDatabase<Customer> customerService;
	
	@Override
	public String getResourceKey() {
		return CUSTOMER_WIZARD;
	}

	@Override
	public boolean requiresUserSession() {
		return false;
	}

	@Override
	public Page getCompletePage() throws FileNotFoundException {
		WizardState state = getState(Request.get());
		
		// A redirect kept in the session attribute "customerRedirect" wins over the review page;
		// the page leaves by throwing the UriRedirect rather than returning a page.
		UriRedirect redirect = (UriRedirect) Request.get().getSession().getAttribute("customerRedirect");
		if(Objects.nonNull(redirect)) {
			throw redirect;
		} 
		
		Order order = state.getObject(Order.class);
		// With no order in wizard state there is nowhere to send the user, so null is returned.
		if(Objects.isNull(order)) {
			return null;
		}

		// An order with UUID abc leads to /app/ui/checkout-review/abc.
		throw new UriRedirect(String.format("/app/ui/checkout-review/%s", order.getUuid()));
	}

	@Override
	protected void init(WizardState state) {
		// Cleared when the wizard starts, so getCompletePage does not follow a redirect left in
		// the session by an earlier run.
		Request.get().getSession().setAttribute("customerRedirect", null);
	}

	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		return CustomerSection.class;
	}

	@Override
	protected void finishTransaction(WizardState state) {
		// With nothing stashed under "orders", finishing does nothing and getCompletePage later
		// finds no order.
		Order order = objectService.peekStash("orders", Order.class);
		if(Objects.nonNull(order)) {
			// A reseller order gets the wizard's customer as its reseller; any other order gets it
			// as its customer.
			if(order.isResellerOrder())
				order.setReseller(state.getObject(Customer.class));
			else
				order.setCustomer(state.getObject(Customer.class));
	
			orderService.saveOrUpdate(order);
	
			// The account comes from the "crmUsers" stash if present, otherwise from wizard state.
			CRMUser user = objectService.peekStash("crmUsers", CRMUser.class);
	
			if (Objects.isNull(user)) {
				user = state.getObject(CRMUser.class);
			}
			
			// Adding only when absent keeps repeated completions from listing the same invoice
			// email twice.
			if(!order.getCustomer().hasInvoiceEmail(user.getEmail())) {
				order.getCustomer().getInvoiceEmails().add(user.getEmail());
			}
		
			customerService.saveOrUpdate(order.getCustomer());
			// Putting the order in wizard state is what lets getCompletePage find it and build the
			// review redirect.
			state.saveObject(order);
		} 
		
	}

	@Override
	protected WizardSection getStartSection() {
		return null;
	}

	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
		// Sections are created with new, so autowire is needed to inject their dependencies;
		// creating the customer comes before the CRM account.
		return Arrays.asList(
				applicationService.autowire(new CreateCustomerSection()),
				applicationService.autowire(new CRMAccountSection()));
		
	}

}
