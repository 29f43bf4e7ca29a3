/*
 * Adds a customer's licence and order summary to a conversation page after its HTML is built.
 * isExtending accepts only conversation pages whose conversation has a customer. processEnd then
 * finds the row around the #customer element and appends two parts to it in order. First come
 * licence badges from LicenseService, coloured by how near or past their renewal date is. Then
 * comes a table of the customer's quoted, completed and renewal orders from OrderService, with
 * review, PDF, checkout-copy and Stripe portal links. Either part is removed again when it gets no
 * content.
 */
package com.elvevik.plugins.licensing.conversations;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.plugins.conversations.ConversationPage;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jline.utils.Log;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ConversationPageExtender implements HtmlPageExtender {
	
	@Autowired
	private LicenseService licenseService;
	
	@AutowiredExtension
	private OrderService orderService;

	/**
	 * processEnd casts the page and reads the customer without further checks, relying on this
	 * test having passed.
	 */
	@Override
	public boolean isExtending(Page page, String uri) {
		if(page instanceof ConversationPage cp) {
			return Objects.nonNull(cp.getConversation()) && Objects.nonNull(cp.getConversation().getCustomer());
		}
		return false;
	}

	@Override
	public void processEnd(Document doc, String uri, Page page) throws FileNotFoundException {
		
		ConversationPage cp = (ConversationPage) page;
		if(Objects.nonNull(cp.getConversation().getCustomer())) {
			var panel = doc.selectFirst("#customer");
			// Climbs from #customer to the nearest element, itself included, with class "row"; the
			// page must contain both, or this throws a NullPointerException.
			while(!panel.hasClass("row")) {
				panel = panel.parent();
			}
			
			// Licences are appended before orders, so the badge list sits above the order table in
			// the same row.
			generateCurrentLicenses(doc, cp.getConversation().getCustomer(), panel);
			generateQuotesAndRenewals(doc, cp.getConversation().getCustomer(), panel);
		}

	}

	private void generateQuotesAndRenewals(Document doc, Customer customer, Element panel) {
		Element container;
		panel.appendChild(container = Html.div("col-12", "mt-1"));
		
		Element table = null;
		// Matches orders where the customer is either the buyer or the reseller, limited to three
		// states.
		for(var order : orderService.getOrders(
			SearchField.or(
				SearchField.eq("customer.uuid", customer.getUuid()),
				SearchField.eq("reseller.uuid", customer.getUuid())
			),
			SearchField.in("state",
					Arrays.asList(OrderState.QUOTED.name(),
							OrderState.COMPLETED.name(), OrderState.RENEWAL.name()))
			)) {
			// A reseller order is listed only when this customer is its charging customer; other
			// matches from the either-or query are skipped.
			if(order.isResellerOrder() && !order.getChargingCustomer().equals(customer)) {
				continue;
			}
				// builder holds comma-joined plain names for a table cell. items holds tooltip
				// HTML, so names and descriptions are escaped, and newlines become <br/>.
				StringBuilder builder = new StringBuilder();
				StringBuilder items = new StringBuilder();
				for(OrderLineItem item : order.getItems()) {
					if(builder.length() > 0) {
						builder.append(",");
					}
					builder.append(item.getProductName());
					items.append("<strong>");
					items.append(Entities.escape(item.getProductName()));
					items.append("</strong>");
					items.append("<br/>");
					items.append(Entities.escape(item.getDescription()).replace("\n", "<br/>"));
					items.append("<br/>");
				}
				// The table is created on the first listed order, so no empty table appears when
				// every order is skipped.
				if(Objects.isNull(table)) {
					container.appendChild(table = Html.table("small"));
				}
				
				Element actions;
				table.appendChild(
					Html.tr().appendChild(
							Html.td("pe-1").appendChild(
								Html.a(String.format("%s/app/ui/checkout-review/%s", Utils.getBaseURL(Request.get().getRequestURL().toString()),
										order.getUuid()))
								.attr("data-bs-toggle", "tooltip")
								.attr("data-bs-html", "true")
								.attr("data-bs-title", items.toString())
								.text(order.getName()).attr("target", "_blank")
						)
					).appendChild(
						Html.td("pe-1").text(order.getState().name())
					).appendChild(
						Html.td("pe-1").text(builder.toString())
					).appendChild(
						Html.td("pe-1").text(order.getTotal() + " " + order.getCurrency().getCode())
					).appendChild(
						actions = Html.td()
					)
				);
				
				// The tooltip says "Quote" for QUOTED and RENEWAL orders and "Invoice" only for
				// COMPLETED ones.
				actions.appendChild(
					Html.a(String.format("%s/app/api/orders/pdf/%s", Utils.getBaseURL(Request.get().getRequestURL().toString()),
						order.getUuid())
					)
					.attr("target", "_blank")
					.attr("data-bs-toggle", "tooltip")
					.attr("data-bs-title", "Download " + (order.getState() != OrderState.COMPLETED ? "Quote" : "Invoice"))
					.appendChild(Html.i("fa-solid", "fa-fw", "fa-file-invoice-dollar"))
				);
				
				// Only orders still awaiting payment, QUOTED or RENEWAL here, get a copyable
				// checkout link.
				if(order.getState() != OrderState.COMPLETED) {
					actions.appendChild(
						Html.a(String.format("%s/app/ui/checkout-review/%s", Utils.getBaseURL(Request.get().getRequestURL().toString()),
								order.getUuid()))
						.appendChild(Html.i("fa-solid", "fa-fw", "fa-copy"))
						.attr("data-bs-toggle", "tooltip")
						.attr("data-bs-title", "Checkout Link")
						.addClass("copyLink")
					);					
				}
				
				if(StringUtils.isNotBlank(order.getSubscriptionId())) {
					// The portal link uses the charging customer's uuid, not the order's.
					actions.appendChild(
						Html.a(String.format("%s/app/api/stripe/subscriptions/%s", Utils.getBaseURL(Request.get().getRequestURL().toString()),
								order.getChargingCustomer().getUuid()))
						.appendChild(Html.i("fa-brands", "fa-fw", "fa-stripe"))
						.attr("data-bs-toggle", "tooltip")
						.attr("data-bs-title", "Customer's Stripe Payment Portal")
						.attr("target", "_blank")
						.addClass("copyLink")
					);					
				}
			}
		
		// With no listed orders the container holds nothing and is removed.
		if(container.childNodeSize()==0) {
			container.remove();
		}
	}

	private void generateCurrentLicenses(Document doc, Customer customer, Element panel) {
		try {
			Map<ProductGroup, License> licenses = licenseService.getLatestLicenses(customer);

			// A licence with a null renewal date, or one equal to Utils.today(), falls in neither
			// map. toMap rekeys by product and throws if two licences share one; the catch below
			// absorbs that.
			Map<ProductGroup, License> validLicenses = 
					licenses.values().stream().filter(lic->Objects.nonNull(lic.getRenewalDate())&&lic.getRenewalDate().after(Utils.today())).toList().stream().collect(Collectors.toMap(License::getProduct, item->item));
			Map<ProductGroup, License> expiredLicenses = 
					licenses.values().stream().filter(lic->Objects.nonNull(lic.getRenewalDate())&&lic.getRenewalDate().before(Utils.today())).toList().stream().collect(Collectors.toMap(License::getProduct, item->item));

			Element list = null;

			panel.appendChild(
					list = Html.ul("text-small mt-1")
			);
			
			for(ProductGroup p : validLicenses.keySet()) {
				// The cast assumes every licence key is a LicensedProduct. The edition is resolved
				// from the licence's purchase code.
				var product = (LicensedProduct)p;
				var license = validLicenses.get(product);
				var edition = product.getEdition(ProductUtils.getEdition(license.getPurchaseCode()));
				
				StringBuffer str = new StringBuffer();
				str.append(product.getName());
				str.append(" ");
				str.append(edition.getName());
				if(StringUtils.isNotBlank(license.getComments())) {
					str.append(" ");
					str.append(license.getComments());
				}
				
				// Pending means due within 30 days of now. Due in 20 days gives a yellow badge
				// with a warning icon; due in 45 days gives a green one with a check.
				boolean renewalPending = !license.getRenewalDate().after(DateUtils.addDays(Utils.now(), 30));
					
				 renderLicense(!renewalPending ? "bg-success" : "bg-warning",
						 renewalPending ? "fa-triangle-exclamation" : "fa-check",
								license, product, edition, list);
			}
			
			// Expired licences always follow the valid ones in red. Order within each group
			// follows the map's iteration order, which toMap does not fix.
			for(ProductGroup p : expiredLicenses.keySet()) {
				var product = (LicensedProduct)p;
				var license = expiredLicenses.get(p);
				var edition = product.getEdition(ProductUtils.getEdition(license.getPurchaseCode()));

				renderLicense("bg-danger", "fa-triangle-exclamation",
						license, product, edition, list);
			}
			
			// An empty list is removed rather than left as a blank element.
			if(list.childNodeSize()==0) {
				list.remove();
			}

		} catch (Throwable e) {

			// Any failure, including a bad cast, is only logged. Badges appended before it stay on
			// the page, and the order table is still built.
			Log.error("Could not display Customer details in conversation", e);
		}
	}

	/**
	 * Appends one badge with a status icon, the label "product edition" plus any comments, and a
	 * download link. The link is relative, unlike the order links, which use the request's base
	 * URL.
	 */
	private void renderLicense(String color, String icon, License license, ProductGroup product, Edition edition, Element list) {
		
		StringBuffer str = new StringBuffer();
		str.append(product.getName());
		str.append(" ");
		str.append(edition.getName());
		if(StringUtils.isNotBlank(license.getComments())) {
			str.append(" ");
			str.append(license.getComments());
		}

		list.appendChild(
			Html.li("badge", color)
			.appendChild(
				Html.i("me-1", "fa-solid", icon)
			)
			.appendChild(
				Html.span(str.toString()).appendChild(
					Html.a("/app/api/download/license/" + license.getUuid()).attr("target", "_blank").addClass("text-reset ms-2")
					.attr("data-bs-toggle", "tooltip").attr("data-bs-title", "Download License")
					.appendChild(
							Html.i("fa-solid", "fa-download")
					)
				)
			)
		);

	}
}
