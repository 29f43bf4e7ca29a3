/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): an invoice.
 */
package com.xero.models.accounting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.UUID;

/**
 * Lacks fields of the SDK's Invoice such as InvoiceID, InvoiceNumber and Total, so the IDs and
 * totals in an answer are dropped when it is read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Invoice {

	private TypeEnum type;

	private Contact contact;

	private CurrencyCode currencyCode;

	private String date;

	private String dueDate;

	private String reference;

	private StatusEnum status;

	private LineAmountTypes lineAmountTypes;

	private List<LineItem> lineItems;

	public TypeEnum getType() {
		return type;
	}

	public void setType(TypeEnum type) {
		this.type = type;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public CurrencyCode getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(CurrencyCode currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	public LineAmountTypes getLineAmountTypes() {
		return lineAmountTypes;
	}

	public void setLineAmountTypes(LineAmountTypes lineAmountTypes) {
		this.lineAmountTypes = lineAmountTypes;
	}

	public List<LineItem> getLineItems() {
		return lineItems;
	}

	public void setLineItems(List<LineItem> lineItems) {
		this.lineItems = lineItems;
	}

	public enum TypeEnum {
		ACCPAY, ACCREC
	}

	public enum StatusEnum {
		DRAFT, SUBMITTED, AUTHORISED, PAID, VOIDED, DELETED
	}
}
