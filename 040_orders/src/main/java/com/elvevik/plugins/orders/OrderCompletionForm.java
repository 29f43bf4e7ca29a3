/*
 * Holds the values shown and edited when an order is completed. It is a plain entity whose
 * annotations split its fields into five views: the order summary, end-user details, reseller
 * details, emails and invoicing. It has no behaviour beyond getters and setters. The ObjectField,
 * Validator and view annotations mark which fields are read-only, hidden, required or checked as
 * email addresses. OrderCompletionPage fills the summary fields and invoice addresses from an
 * Order and then converts the form with ObjectService.toAbstractObject, so the values here reach
 * the screen only through that conversion.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.Collection;
import java.util.Date;

/**
 * Declared as ObjectType.OBJECT in the orders bundle. getResourceKey returns the same RESOURCE_KEY
 * the annotation names, so both stay in step if the key changes.
 */
@ObjectDefinition(bundle = "orders", resourceKey = OrderCompletionForm.RESOURCE_KEY, type = ObjectType.OBJECT)
@ObjectViews({
	// The order view has weight 0 and the four extra views sit between 8888 and 9999, so the order
	// view's weight is below all of them. A new view needs a weight chosen against these values.
	@ObjectViewDefinition(value = OrderCompletionForm.VIEW_ORDER, weight = 0),
	
	// Extra forms
	@ObjectViewDefinition(value = OrderCompletionForm.VIEW_ENDUSER, weight = 8888),
	@ObjectViewDefinition(value = OrderCompletionForm.VIEW_RESELLER, weight = 8889),
	@ObjectViewDefinition(value = OrderCompletionForm.VIEW_EMAILS, weight = 9998),
	@ObjectViewDefinition(value = OrderCompletionForm.VIEW_INVOICE, weight = 9999),
})
public class OrderCompletionForm extends AbstractUUIDEntity {

	// A fixed serial version, so Java serialization does not compute a new id each time the class
	// is recompiled.
	private static final long serialVersionUID = -5989873362335509598L;
	
	public static final String RESOURCE_KEY = "orderCompletionForm";
	// Each VIEW_ constant is used both in the class-level view list and in the view attribute of
	// fields, so a field's view name matches a declared view exactly.
	public static final String VIEW_ORDER = "orderCompleteOrder";
	
	public static final String VIEW_ENDUSER = "orderEndUser";
	public static final String VIEW_RESELLER = "orderReseller";
	
	public static final String VIEW_EMAILS = "orderCompleteEMails";
	public static final String VIEW_INVOICE = "orderCompleteInvoice";
	
	// The order-view fields step their weights by 100, which leaves room to insert fields between
	// them. Customer, reseller, orderReference and total are read-only, and the page sets each of
	// them from the order.
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = VIEW_ORDER, weight = 0)
	private String customer;
	
	// Uses the OPTIONAL renderer because the page sets it only for reseller orders, so it is null
	// for all other orders.
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = VIEW_ORDER, weight = 100, renderer = FieldRenderer.OPTIONAL)
	private String reseller;
	
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = VIEW_ORDER, weight = 200)
	private String orderReference;

	// A boxed Boolean, unlike the other flags, so the setter can store null even though the field
	// starts as false.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = VIEW_ORDER, weight = 300)
	private Boolean doNotSuperceed = false;

	// A boxed Double, so an order without a total leaves it null rather than 0.
	@ObjectField(type = FieldType.DECIMAL, readOnly = true, view = VIEW_ORDER, weight = 400)
	private Double total;

	// Hidden and given no view, so it travels with the form without being shown. The page sets it
	// from order.getUuid().
	@ObjectField(type = FieldType.TEXT, hidden = true)
	private String orderUUID;
	
	// The only REQUIRED field. Every other text field may be left empty.
	@ObjectField(type = FieldType.TEXT, view = VIEW_ORDER, weight = 500)
	@Validator(type = ValidationType.REQUIRED)
	private String customerReference;
	
	// Pre-filled from the order's effective date but editable, since it has no readOnly flag.
	@ObjectField(type = FieldType.DATE, view = VIEW_ORDER, weight = 600)
	private Date effectiveDate;
	
	@ObjectField(type = FieldType.TEXT, view = VIEW_ENDUSER, weight = 0)
	private String userName;
	
	@ObjectField(type = FieldType.TEXT, view = VIEW_ENDUSER, weight = 100)
	private String userEmail;

	// The only field in a view without a weight. Its position relative to additionalOrderEmails
	// (weight 200) therefore depends on the annotation's default weight.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = VIEW_EMAILS)
	private boolean sendEmails = true;

	@ObjectField(type = FieldType.TEXT, view = VIEW_RESELLER, weight = 0)
	private String resellerUser;
	
	@ObjectField(type = FieldType.TEXT, view = VIEW_RESELLER, weight = 100)
	@Validator(type = ValidationType.EMAIL)
	private String resellerEmail;
	
	// Pairs a Collection with the TEXT type and an EMAIL validator. The two invoice address lists
	// below use the same pairing.
	@ObjectField(type = FieldType.TEXT, view = VIEW_EMAILS, weight = 200)
	@Validator(type = ValidationType.EMAIL)
	private Collection<String> additionalOrderEmails;
	
	// The primitive invoice flags start with the same values as their defaultValue strings:
	// invoiced and sendInvoice true, paid false. A form created with new, as the page does,
	// already holds the declared defaults.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = VIEW_INVOICE, weight = 0)
	private boolean invoiced = true;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = VIEW_INVOICE, weight = 100)
	private boolean sendInvoice = true;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = VIEW_INVOICE, weight = 200)
	private boolean paid = false;
	
	// The page fills this from getChargingCustomer() rather than getCustomer().
	@ObjectField(type = FieldType.TEXT, view = VIEW_INVOICE, weight = 300)
	@Validator(type = ValidationType.EMAIL)
	private Collection<String> invoiceEmailAddresses;
	
	@ObjectField(type = FieldType.TEXT, view = VIEW_INVOICE, weight = 400)
	@Validator(type = ValidationType.EMAIL)
	private Collection<String> additionalInvoiceEmails;

	public String getOrderReference() {
		return orderReference;
	}

	public void setOrderReference(String orderReference) {
		this.orderReference = orderReference;
	}

	public Double getTotal() {
		return total;
	}

	// Stores the value in total, the field the order view shows read-only.
	public void setTotal(Double totalPrice) {
		this.total = totalPrice;
	}

	public String getOrderUUID() {
		return orderUUID;
	}

	public void setOrderUUID(String orderUUID) {
		this.orderUUID = orderUUID;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Collection<String> getAdditionalOrderEmails() {
		return additionalOrderEmails;
	}

	public void setAdditionalOrderEmails(Collection<String> additionalOrderEmails) {
		this.additionalOrderEmails = additionalOrderEmails;
	}

	public boolean isSendEmails() {
		return sendEmails;
	}

	public void setSendEmails(boolean sendEmails) {
		this.sendEmails = sendEmails;
	}

	public boolean isInvoiced() {
		return invoiced;
	}

	public void setInvoiced(boolean invoiced) {
		this.invoiced = invoiced;
	}

	public Collection<String> getInvoiceEmailAddresses() {
		return invoiceEmailAddresses;
	}

	public void setInvoiceEmailAddresses(Collection<String> invoiceEmailAddresses) {
		this.invoiceEmailAddresses = invoiceEmailAddresses;
	}

	public Collection<String> getAdditionalInvoiceEmails() {
		return additionalInvoiceEmails;
	}

	public void setAdditionalInvoiceEmails(Collection<String> additionalInvoiceEmails) {
		this.additionalInvoiceEmails = additionalInvoiceEmails;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getReseller() {
		return reseller;
	}

	public void setReseller(String reseller) {
		this.reseller = reseller;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public boolean isSendInvoice() {
		return sendInvoice;
	}

	public void setSendInvoice(boolean sendInvoice) {
		this.sendInvoice = sendInvoice;
	}

	public Boolean getDoNotSuperceed() {
		return doNotSuperceed;
	}

	public void setDoNotSuperceed(Boolean doNotSuperceed) {
		this.doNotSuperceed = doNotSuperceed;
	}

	public String getResellerUser() {
		return resellerUser;
	}

	public void setResellerUser(String resellerUser) {
		this.resellerUser = resellerUser;
	}

	public String getResellerEmail() {
		return resellerEmail;
	}

	public void setResellerEmail(String resellerEmail) {
		this.resellerEmail = resellerEmail;
	}

}
