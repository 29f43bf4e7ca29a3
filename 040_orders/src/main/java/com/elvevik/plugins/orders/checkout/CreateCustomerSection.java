/*
 * Provides a wizard section that collects or edits the charging customer of an order stashed
 * before the wizard started. On display it prefills a CreateCustomer from that customer.
 * Validation rejects a company name already used by another customer. The review step renders the
 * name and address as sanitized HTML, and finish writes the result onto a new or existing Customer
 * and saves it. processSection, onValidate and finish each read the stashed order through
 * peekStash with the key "orders".
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.Wizard;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAddress;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderUtils;
import com.elvevik.utils.ObjectUtils;

import java.io.IOException;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;

public class CreateCustomerSection extends CustomerSection {
	
	@Autowired
	private TenantAwareObjectDatabase<Customer> customerDatabase;
	
	@Autowired
	private ObjectService objectService; 

	public CreateCustomerSection() {
		super("customer", 0);
	}

	@Override
	protected void processSection(Document document, Element element, Page page) throws IOException {

		Order order = objectService.peekStash("orders", Order.class);
		WizardState state = Wizard.getCurrentState();
		
		// Prefill happens only when the wizard state holds no CreateCustomer yet, so the user's
		// edits are kept on later displays.
		if(state.getObjectOr(CreateCustomer.class).isEmpty() && Objects.nonNull(order)) {
			
			if(Objects.nonNull(order.getChargingCustomer())) {
				CreateCustomer account = new CreateCustomer();
				account.setCompanyName(order.getChargingCustomer().getName());
				account.setTaxIdentifier(order.getChargingCustomer().getTaxIdentifier());
				// The address is copied only when a billing address exists; otherwise it stays
				// null.
				if(order.getChargingCustomer().hasAddress(CustomerAddressType.Billing)) {
					account.setBillingAddress(order.getChargingCustomer().getAddress(CustomerAddressType.Billing));
				}
				state.setObject(this, account);
			}
		}
		

		super.processSection(document, element, page);
	}

	public void processReview(Document document, WizardState state) {

		// The review markup is appended to the element with id wizardContent.
		Element content = document.selectFirst("#wizardContent");
		CreateCustomer account = ObjectUtils.assertObject(state.getObject(this), CreateCustomer.class);
		
		content.appendChild(
				new Element("div").addClass("col-12 w-100 my-3")
					.appendChild(
						new Element("h4")
							.attr("jad:i18n", "review.customer.header")
							.attr("jad:bundle", "customer")
				).appendChild(
						new Element("p")
						.attr("jad:bundle", "customer")
						.attr("jad:i18n", "review.credentials.desc")
				).appendChild(
					new Element("div").addClass("row")
					.appendChild(
						new Element("div").addClass("col-3")
						.appendChild(
							new Element("span")
								.attr("jad:bundle", "customer")
								.attr("jad:i18n", "customerDetails.text")
						)
					).appendChild(
						new Element("div").addClass("col-9")
						.appendChild(
							new Element("span")
								.html(
									Jsoup.clean(
										OrderUtils.formatAddress(account.getCompanyName(), account.getBillingAddress()),
										Safelist.basic()
									)
								)
						)
					)
				)
		);	
	}
	
	protected void onValidate(UUIDEntity object, WizardState state) {

		CreateCustomer account = ObjectUtils.assertObject(object, CreateCustomer.class);
		Order order = objectService.peekStash("orders", Order.class);
		// The uniqueness check is skipped when the name matches the existing charging customer, so
		// editing that customer's details does not clash with its own record.
		if(Objects.nonNull(order.getChargingCustomer())) {
			if(!order.getChargingCustomer().getName().equals(account.getCompanyName())) {
				assertName(account.getCompanyName());
			}
		} else {
			assertName(account.getCompanyName());
		}
	}

	private void assertName(String companyName) {
		
		try {
			// A returned lookup is treated as a match and fails validation, while an
			// ObjectException is taken as no match and lets validation pass.
			customerDatabase.get(Customer.class, SearchField.eq("name", companyName));
			throw new IllegalStateException(
					String.format("A customer already exists with the name %s", companyName)
			);
		} catch (ObjectException e) {
			// No customer with this name exists
		} 
	}
	
	public void finish(WizardState state) {
		
		Order order = objectService.peekStash("orders", Order.class);
		 
		CreateCustomer account = ObjectUtils.assertObject(
				state.getObject(this), 
				CreateCustomer.class
		);
		
		// An existing charging customer is updated in place; otherwise a new one is created.
		Customer customer = order.getChargingCustomer();
		if(Objects.isNull(customer)) {
			customer = new Customer();
		}
		
		customer.setName(account.getCompanyName());
		CustomerAddress address = account.getBillingAddress();
		address.setType(CustomerAddressType.Billing);
		// The billing address is appended to the address list rather than replacing any earlier
		// entry.
		customer.getAddresses().add(address);
		customer.setTaxIdentifier(account.getTaxIdentifier());
		customerDatabase.saveOrUpdate(customer);
		state.saveObject(customer);
	}
}
