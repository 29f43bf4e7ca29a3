/*
 * Entity that links a Vendor and a CRM Customer to an identifier text used with Stripe. Its
 * annotations register it under the "stripeAccounts" resource key and bundle, and list vendor,
 * customer and stripeId as default table columns. The fields have plain getters and setters, with
 * no checks on what is stored.
 */
package com.elvevik.plugins.orders.stripe;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.orders.Vendor;

@ObjectDefinition(resourceKey = StripeAccount.RESOURCE_KEY, bundle = "stripeAccounts")
@TableView(defaultColumns = {"vendor", "customer", "stripeId"})
public class StripeAccount extends AbstractUUIDEntity {
	
	private static final long serialVersionUID = -6583294972286307069L;
	
	public static final String RESOURCE_KEY = "stripeAccounts";
	
	// The references value names the target resource, here "vendors"; the customer field below
	// uses "customer".
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "vendors", searchable = true)
	private Vendor vendor;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "customer", searchable = true)
	private Customer customer;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String stripeId;

	// Returns the same constant that the @ObjectDefinition annotation uses, so both stay in step.
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	
	public Vendor getVendor() {
		return vendor;
	}


	public void setVendor(Vendor vendor) {
		this.vendor = vendor;
	}


	public Customer getCustomer() {
		return customer;
	}


	public void setCustomer(Customer customer) {
		this.customer = customer;
	}


	public String getStripeId() {
		return stripeId;
	}


	public void setStripeId(String stripeId) {
		this.stripeId = stripeId;
	}

}
