/*
 * Stored link between a customer, a vendor and the Xero contact created for that pair.
 * XeroAccountingServiceImpl looks records up by customer uuid and vendor uuid to update the
 * existing contact, and saves a new record after it creates a contact. The table view lists
 * vendor, customer and Xero ID.
 */
package com.elvevik.plugins.licensing.xero;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.orders.Vendor;

@ObjectDefinition(resourceKey = XeroCustomerAccount.RESOURCE_KEY, bundle = "xeroConfiguration")
@TableView(defaultColumns = {"vendor", "customer", "accountsId"})
public class XeroCustomerAccount extends AbstractUUIDEntity {

	private static final long serialVersionUID = 3152880295764430593L;
	
	public static final String RESOURCE_KEY = "xeroAccounts";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "vendors", searchable = true)
	private Vendor vendor;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "customer", searchable = true)
	private Customer customer;
	
	// Holds the Xero ContactID as a UUID string; the service parses it with UUID.fromString, so
	// the value must be a valid UUID.
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String accountsId;

	@Override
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

	public String getAccountsId() {
		return accountsId;
	}

	public void setAccountsId(String accountsId) {
		this.accountsId = accountsId;
	}
}
