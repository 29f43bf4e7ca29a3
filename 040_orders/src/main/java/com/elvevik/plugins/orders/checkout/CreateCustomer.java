/*
 * Defines the form object the customer wizard edits: a required company name, an embedded billing
 * address and a tax identifier, held as plain fields with getters and setters. It is registered
 * globally under the createCustomer resource key with the customer bundle.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.crm.CustomerAddress;

@ObjectDefinition(
	resourceKey = CreateCustomer.RESOURCE_KEY,
	scope = ObjectScope.GLOBAL, 
	type = ObjectType.OBJECT,
	bundle = "customer"
)
public class CreateCustomer extends AbstractUUIDEntity {

	private static final long serialVersionUID = -8415623607056776960L;
	
	public static final String RESOURCE_KEY = "createCustomer";
	
	public static final String ADDRESS_VIEW = "billingView";
	
	public static final String TAX_VIEW = "taxView";
	
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String companyName;
	
	/**
	 * The address is embedded rather than referenced, so it lives inside this object;
	 * CreateCustomerSection.finish later adds it to the customer's addresses.
	 */
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "customerAddress")
	private CustomerAddress billingAddress;
	
	/**
	 * The tax identifier is placed on the separate tax view rather than the default one, and has
	 * no required validator.
	 */
	@ObjectField(type = FieldType.TEXT, view = TAX_VIEW, weight = 999999)
	private String taxIdentifier;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public CustomerAddress getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(CustomerAddress billingAddress) {
		this.billingAddress = billingAddress;
	}

	public String getTaxIdentifier() {
		return taxIdentifier;
	}

	public void setTaxIdentifier(String taxIdentifier) {
		this.taxIdentifier = taxIdentifier;
	}

	/**
	 * Returns the same key used in the ObjectDefinition annotation.
	 */
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
