/*
 * Defines the customer entity: tax identifier, discount, embedded addresses, notes and invoice
 * emails, each placed in a named view through ObjectField. The class-level annotations register
 * the resource key, bind persistence to CustomerService, order the views by weight, set the
 * default table columns and add page menus. Address lookups by type scan the addresses collection
 * in iteration order and act on the first match.
 */
package com.elvevik.plugins.crm;

import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.TaggedAndNamedUUIDEntity;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

@ObjectDefinition(
		resourceKey = Customer.RESOURCE_KEY
)
@ObjectServiceBean(
		bean = CustomerService.class
)
@ObjectViews( {
	// Views are ordered by weight, so the address view (50) comes before account (100) and tax
	// (200).
	@ObjectViewDefinition(
			value = Customer.ADDRESS_VIEW,
			weight = 50
	),
	@ObjectViewDefinition(
			value = Customer.ACCOUNT_VIEW,
			weight = 100
	),
	@ObjectViewDefinition(
			value = Customer.TAX_VIEW,
			weight = 200
	)
})
@GenerateEventTemplates
@TableView(defaultColumns = { "name", "tags" })
@PageMenus({
	// All three menu entries share one parent. The first shows only to users with customer.read.
	// The other two show only to users without it, and they point to the customer search and user
	// search pages.
	@PageMenu(
		parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
		icon = "fa-cart-shopping",
		withPermission = "customer.read"
	), @PageMenu(
		parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
		icon = "fa-cart-shopping",
		withoutPermission = "customer.read",
		i18n = "myCustomers.name",
		path = "/app/ui/customer-search"
	), @PageMenu(
		parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
		icon = "fa-users",
		withoutPermission = "customer.read",
		i18n = "accounts.name",
		path = "/app/ui/user-search"
	)
	
})
public class Customer extends TaggedAndNamedUUIDEntity {

	private static final long serialVersionUID = 4343614715346976316L;
	public static final String RESOURCE_KEY = "customer";
	public static final String ADDRESS_VIEW = "addressView";
	public static final String TAGS_VIEW = "tagsView";
	public static final String SHIPPING_VIEW = "shippingView";
	public static final String ACCOUNT_VIEW = "accountView";
	public static final String TAX_VIEW = "taxView";
	public static final String TERMS_VIEW = "termsView";
	public static final String NOTES_VIEW = "notesView";

	@Override
	public String getResourceKey() { 
		return RESOURCE_KEY;
	}
	
	// The single-address field behind this accessor is flagged hidden in its ObjectField, next to
	// the invoiceEmails collection.
	@Deprecated
	public String getInvoiceEmail() {
		return invoiceEmail;
	}

	@Deprecated
	public void setInvoiceEmail(String invoiceEmail) {
		this.invoiceEmail = invoiceEmail;
	}

	@ObjectField(type = FieldType.TEXT, searchable = true, view = TAX_VIEW)
	private String taxIdentifier;

	// Starts at 0.0 to match the declared default of "0", and is left out of the read view.
	@ObjectField(type = FieldType.DECIMAL, defaultValue = "0", searchable = true, view = ACCOUNT_VIEW)
	@ExcludeView(values = FieldView.READ)
	private Double discount = 0.0;
	
	// Starts as an empty HashSet; getAddress and hasAddress iterate it directly, so setting it to
	// null makes both throw NullPointerException.
	@ObjectField(type=FieldType.OBJECT_EMBEDDED, references = "customerAddress", view = ADDRESS_VIEW)
	private Collection<CustomerAddress> addresses = new HashSet<>();
	
	@ObjectField(type = FieldType.TEXT_AREA, view = NOTES_VIEW)
	private String notes;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, hidden = true, view = ACCOUNT_VIEW)
	private String invoiceEmail;
	
	// Starts empty; hasInvoiceEmail compares against these entries ignoring case.
	@ObjectField(type = FieldType.TEXT, searchable = true, view = ACCOUNT_VIEW)
	private Collection<String> invoiceEmails = new HashSet<>();
	
	public Customer() {
	}
	
	public String getTaxIdentifier() {
		return taxIdentifier;
	}

	public void setTaxIdentifier(String taxIdentifier) {
		this.taxIdentifier = taxIdentifier;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public Collection<CustomerAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(Collection<CustomerAddress> addresses) {
		this.addresses = addresses;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Collection<String> getInvoiceEmails() {
		return invoiceEmails;
	}

	public void setInvoiceEmails(Collection<String> invoiceEmails) {
		this.invoiceEmails = invoiceEmails;
	}
	
	// Matches the type by identity. With no match it throws an ObjectException carrying the
	// resource key, the message key customer.addressTypeMissing and the type's name.
	// updateCustomerAddress relies on this exception to create a missing Billing address.
	public CustomerAddress getAddress(CustomerAddressType type) {
		for(CustomerAddress address : addresses) {
			if(address.getType() == type)
				return address;
		}
		throw new ObjectException(RESOURCE_KEY, "customer.addressTypeMissing", type.name());
	}
	
	// Same scan as getAddress, but reports absence with false instead of throwing.
	public boolean hasAddress(CustomerAddressType type) {
		for(CustomerAddress address : addresses) {
			if(address.getType() == type)
				return true;
		}
		return false;
	}
	
	// A null argument or a null collection gives false. Otherwise any stored entry that matches
	// ignoring case counts, so "Billing@X" matches a stored "billing@x".
	public boolean hasInvoiceEmail(String invoiceAddress) {
		if(Objects.nonNull(invoiceAddress) && Objects.nonNull(invoiceEmails))
			return invoiceEmails.stream().anyMatch(invoiceAddress::equalsIgnoreCase);
		return false;
	}
}
