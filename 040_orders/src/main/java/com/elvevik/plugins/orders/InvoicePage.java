/*
 * Renders a quote or a tax invoice as HTML for the order looked up by the uuid field, filling
 * template elements selected by id. The order state picks the branch. Quote states set quote
 * labels, an optional reseller customer name, a pay link and a quote or renewal date. Invoice
 * states set the invoice date, the number and the preferred reference. Both branches then fill the
 * product table, notes, tax reference, terms, vendor branding, and billing and company addresses
 * through OrderUtils.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAddress;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "document/{uuid}")
@PageProcessors(extensions = { "i18n" })
public class InvoicePage extends HtmlPage {

	private String uuid;
	
	@Autowired
	private OrderService orderService;
	
	@Override
	public String getUri() {
		return "document";
	}

	@Override
	public boolean isThemePage() {
		return false;
	}
	
	@Override
	protected void generateContent(Document document) throws IOException {
		
		Order order = orderService.getObjectByUUID(uuid);
		
		switch(order.getState()) {
		case DRAFT:
		case RENEWAL:
		case CHECKOUT:
		case QUOTED:
			
			document.selectFirst("#invoiceType").text("Quote");
			document.selectFirst("#referenceLabel").text("Our Reference:");
			document.selectFirst("#customerReference").text(order.getOrderReference());
			
			// For reseller orders, the invoice-number slot is reused to show the end customer's
			// name.
			if(order.isResellerOrder()) {
				document.selectFirst("#invoiceNumberLabel").text("Your Customer:");
				document.selectFirst("#invoiceNumber").text(order.getCustomer().getName());
			}
			
			// A pay link is added only when the template has a #payNow element. It points to the
			// checkout review page under the base URL taken from the current request.
			Element e = document.selectFirst("#payNow");
			if(Objects.nonNull(e)) {
				e.appendChild(
					Html.a(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/checkout-review/" + order.getUuid()).text("Pay Now")
				);
			}
			// Without an effective date, the quote shows today's date. With one, it is labelled a
			// renewal and shows that date.
			if(Objects.isNull(order.getEffectiveDate())) {
				document.selectFirst("#dateLabel").text("Quote Date:");
				document.selectFirst("#invoiceDate").text(Utils.formatISODate(new Date()));
			} else {
				document.selectFirst("#dateLabel").text("Renewal Date:");
				document.selectFirst("#invoiceDate").text(Utils.formatISODate(order.getEffectiveDate()));
			}
			break;
		case PENDING:
		case CANCELLED:
		case COMPLETED:
		case SUPERCEEDED:
			
			document.selectFirst("#invoiceType").text("Tax Invoice");
			
			// Invoice states require an effective date, though the printed invoice date is the
			// order date.
			if(Objects.isNull(order.getEffectiveDate())) {
				throw new IllegalStateException("Expected date on completed order!");
			}
			
			document.selectFirst("#dateLabel").text("Invoice Date:");
			document.selectFirst("#invoiceDate").text(Utils.formatISODate(order.getOrderDate()));
			document.selectFirst("#referenceLabel").text("Our Reference:");
			document.selectFirst("#customerReference").text(order.getOrderReference());
			document.selectFirst("#invoiceNumber").text(String.valueOf(order.getInvoiceNumber()));
			
			// A non-blank customer reference overwrites the "Our Reference" label and value set
			// just above.
			if(StringUtils.isNotBlank(order.getCustomerReference())) {
				document.selectFirst("#referenceLabel").text("Your Reference:");
				document.selectFirst("#customerReference").text(order.getCustomerReference());
			}
			break;
		default:
			// Reached only for states not named in either branch, so a new state must be added to
			// one of them.
			throw new IllegalStateException(String.format("Encountered unexpected state %s whilst generating document", order.getState().name()));
		}
		
		OrderUtils.generateProductTable(document, order);
		// The whole notes holder is removed when the notes are blank, rather than left empty.
		if(StringUtils.isBlank(order.getNotes())) {
			document.selectFirst("#notesHolder").remove();
		} else {
			document.selectFirst("#notes").appendText(order.getNotes());
		}
		
		document.selectFirst("#customerTaxReference").text(StringUtils.defaultString(order.getChargingCustomer().getTaxIdentifier()));
		// The terms enum name is lower-cased, underscores become spaces, and each word is
		// capitalised, so ABC_DEF becomes "Abc Def".
		document.selectFirst("#paymentTerms").text(WordUtils.capitalizeFully(StringUtils.defaultString(order.getTerms().name().toLowerCase().replace('_',' '))));
		document.selectFirst("#logo").attr("src", order.getVendor().getLogo());
		// Footer and payment text are inserted as HTML, so any markup they contain is rendered.
		document.selectFirst("#footerText").html(order.getVendor().getFooterText());
		document.selectFirst("#paymentText").html(order.getVendor().getPaymentText());
		
		Customer customer = order.getChargingCustomer();
		// The customer name row goes first, and formatAddressTable appends the address rows after
		// it.
		document.selectFirst("#billingAddress").appendChild(Html.tr().appendChild(Html.td().text(customer.getName())));
		
		CustomerAddress addr = null;
		// If the billing address lookup throws ObjectException, addr stays null and is passed on
		// as null.
		try {
			addr = customer.getAddress(CustomerAddressType.Billing);
		} catch (ObjectException e) {
		}
		
		OrderUtils.formatAddressTable(document.selectFirst("#billingAddress"), addr);
		document.selectFirst("#companyAddress").appendChild(Html.tr().appendChild(Html.td().text(order.getVendor().getCompanyName())));
		OrderUtils.formatAddressTable(document.selectFirst("#companyAddress"), order.getVendor().getCompanyAddress());
	}

}
