/*
 * Holds one expense receipt as a stored entity. The class annotations register it under the key
 * expenseReceipt, make name its default column and route its service work to
 * ExpenseReceiptService. Each @ObjectField gives a field's type to the generic object layer. The
 * links table column is not a field: ExpenseReceiptService renders it, and the tests expect it to
 * link to each attachment's public file. Apart from the public expense flag, each field is
 * package-private with a plain getter and setter, so values are stored and returned exactly as
 * set, with no checks or conversions.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.crm.CustomerAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * An invoice or receipt found in a mail, as the AI read it (the fields of the scanning schema),
 * with the mail's PDF attachments.
 */
@ObjectDefinition(resourceKey = ExpenseReceipt.RESOURCE_KEY, defaultColumn = "name")
@ObjectServiceBean(bean = ExpenseReceiptService.class)
@TableView(defaultColumns = { "name", "companyName", "total", "currency", "receivedDate", "links" })
public class ExpenseReceipt extends AbstractUUIDEntity {

	private static final long serialVersionUID = 5194301870151617215L;

	// Both getResourceKey and @ObjectDefinition use this constant, so the key the entity reports
	// and the key it is registered under cannot drift apart.
	public static final String RESOURCE_KEY = "expenseReceipt";

	/**
	 * Whether the AI found the mail to hold an expense.
	 */
	public boolean expense;

	// nameField makes this the object's name. The tests fill it with the mail subject, for example
	// Invoice 1001, and look receipts up by it.
	@ObjectField(type = FieldType.TEXT, nameField = true)
	String name;

	@ObjectField(type = FieldType.TEXT, searchable = true)
	String companyName;

	@ObjectField(type = FieldType.TEXT_AREA)
	String description;

	// Amounts are nullable Double rather than double, so a value the scan did not find can stay
	// null instead of reading as 0. The tests expect 120.5 here from total=120.5 in the mail.
	@ObjectField(type = FieldType.DECIMAL)
	Double total;

	@ObjectField(type = FieldType.DECIMAL)
	Double tax;

	@ObjectField(type = FieldType.DECIMAL)
	Double taxRate;

	@ObjectField(type = FieldType.TEXT)
	String currency;

	@ObjectField(type = FieldType.OBJECT_EMBEDDED)
	CustomerAddress address;

	// Boolean rather than boolean, so null is possible besides true and false.
	@ObjectField(type = FieldType.BOOL)
	Boolean paid;

	@ObjectField(type = FieldType.DATE)
	Date receivedDate;

	// Starts as an empty list, so a new receipt never returns null here unless setAttachments is
	// given null. The getter and setter hand out and take the list itself, not a copy.
	@ObjectField(type = FieldType.ATTACHMENT)
	Collection<FileAttachment> attachments = new ArrayList<>();

	@ObjectField(type = FieldType.TEXT)
	String externalLink;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	public Double getTax() {
		return tax;
	}

	public void setTax(Double tax) {
		this.tax = tax;
	}

	public Double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public CustomerAddress getAddress() {
		return address;
	}

	public void setAddress(CustomerAddress address) {
		this.address = address;
	}

	public Boolean getPaid() {
		return paid;
	}

	public void setPaid(Boolean paid) {
		this.paid = paid;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public Collection<FileAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Collection<FileAttachment> attachments) {
		this.attachments = attachments;
	}

	public String getExternalLink() {
		return externalLink;
	}

	public void setExternalLink(String externalLink) {
		this.externalLink = externalLink;
	}
}
