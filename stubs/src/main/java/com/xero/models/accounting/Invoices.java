/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): a list of invoices, as the accounting
 * API sends and answers it.
 */
package com.xero.models.accounting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Invoices {

	private List<Invoice> invoices = new ArrayList<>();

	public List<Invoice> getInvoices() {
		return invoices;
	}

	public void setInvoices(List<Invoice> invoices) {
		this.invoices = invoices;
	}

	public Invoices addInvoicesItem(Invoice item) {
		invoices.add(item);
		return this;
	}
}
