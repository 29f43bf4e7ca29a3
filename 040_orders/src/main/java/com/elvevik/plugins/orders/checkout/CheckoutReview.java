/*
 * Builds the order review page and chooses which actions to show from the order's state and the
 * viewer's permission. The order UUID may first be swapped for one recorded in a cached Stripe
 * checkout session, which also marks the checkout as cancelled. The order then comes from the
 * stash when its UUID matches, or is loaded by UUID. Headings, address, effective date and links
 * are added around it. Viewers with write access to orders get operator controls. Others see
 * customer controls, or are redirected to the customer wizard when the charging customer has no
 * billing address.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderUtils;
import com.elvevik.utils.Utils;
import com.stripe.model.checkout.Session;

import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "checkout-review/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" } )
@PageProcessors(extensions = { "i18n" } )
public class CheckoutReview extends VendorPage {

	String uuid;
	
	@Autowired
	private OrderService orderService; 
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private ObjectService objectService;
	
	@Autowired
	private PermissionService permissionService;

	@Override
	public String getUri() {
		return "checkout-review";
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);
		
		// The path UUID doubles as a key into the stripeSessions cache. If request X finds a
		// session whose metadata orderUUID is Y, uuid becomes Y, and the order lookup and every
		// link below then use Y.
		Session session = cacheService.getCacheOrCreate("stripeSessions", String.class, Session.class).get(uuid);
		if(Objects.nonNull(session)) {
			uuid = session.getMetadata().get("orderUUID");
			document.selectFirst("#feedback")
					.appendChild(Html.
							p("customer", "checkout.cancelled").addClass("alert alert-danger"));
		}
		
		Order order = objectService.peekStash("orders", Order.class);
		
		// A stashed order is saved only once it has a customer, and it is saved even when its UUID
		// differs from the page's.
		if(Objects.nonNull(order)) {
			if(Objects.nonNull(order.getCustomer())) {
				orderService.saveOrUpdate(order);
			}
		}
		
		if(Objects.isNull(order) || !uuid.equals(order.getUuid())) {
			order = orderService.getObjectByUUID(uuid);
		}
		
		
		if(order.isResellerOrder()) {
			Element e;
			// e is kept so the discount heading can go right after the quote heading. Because
			// after() inserts directly below h1, the address paragraph that is added later under
			// h1 ends up above this heading.
			document.selectFirst("h1").after(e = new Element("h4").
					addClass("text-success").
					text("Quote for " + order.getCustomer().getName()));
			if(order.getReseller().getDiscount() > 0) {
				e.after(new Element("h4").addClass("text-success").
						text(String.format("Prices include a %d%% discount on standard pricing", Math.round(order.getReseller().getDiscount()))));
			}
		}
		
		if(Objects.nonNull(order.getEffectiveDate())) {
			document.selectFirst("#billingAddress").after(Html.div("mt-3").appendChild(new Element("h4").
					text("The effective date of this order is " + Utils.formatDate(order.getEffectiveDate()))));
		}
		
		if(Objects.nonNull(order.getChargingCustomer())) {
			if(order.getChargingCustomer().hasAddress(CustomerAddressType.Billing)) {
				
				document.selectFirst("h1").after(
						new Element("p").html(
								OrderUtils.formatAddress(order.getChargingCustomer().getName(), 
										order.getChargingCustomer().getAddress(CustomerAddressType.Billing))));
				
			} else {
				document.selectFirst("h1").after(
						new Element("p").text(order.getChargingCustomer().getName()));
			}
		}
		
		
		
		// This uses uuid after any reassignment from the Stripe session.
		document.selectFirst("#checkoutNow").attr("href", "/app/ui/checkout-session/" + uuid);
		if(Objects.nonNull(order.getCustomer())) {
			document.selectFirst("#downloadQuote").attr("href", "/app/api/orders/pdf/" + uuid).
				attr("target", "_blank");
		}
		
		
		// assertWrite throws AccessDeniedException for viewers without write access on orders,
		// which sends them to the customer branch in the catch.
		try {
			permissionService.assertWrite("orders");
			document.selectFirst("#checkoutOperator").attr("href", "/app/ui/complete-order/" + uuid);
			document.selectFirst("#customerLogin").remove();
			if(Objects.nonNull(order.getCustomer())) {
				// The customer wizard link stays only for writers whose order still has no
				// customer.
				document.selectFirst("#customerWizard").remove();
			}
			document.selectFirst("#editOrder").attr("href", "/app/ui/update/orders/" + uuid);
		} catch(AccessDeniedException e) {
			document.selectFirst("#checkoutOperator").remove();
			document.selectFirst("#editOrder").remove();
			document.selectFirst("#customerLogin").attr("href", "/app/ui/customer-login/" + uuid);
			
			// With no charging customer, neither checkout nor the quote download is offered.
			if(Objects.isNull(order.getChargingCustomer())) {
				document.selectFirst("#checkoutNow").remove();
				document.selectFirst("#downloadQuote").remove();
			} else {
				// Pending or completed orders keep the quote link but cannot be checked out again.
				if(order.isPending() || order.isCompleted()) {
					document.selectFirst("#checkoutNow").remove();
				}
				if(!order.getChargingCustomer().hasAddress(CustomerAddressType.Billing)) {
					// Throwing stops the page from rendering, and this is the only branch of the
					// customer path that stashes the order.
					objectService.stashObject(order);
					throw new UriRedirect("/app/ui/wizards/customer");
				} else {
					document.selectFirst("#customerLogin").remove();
					document.selectFirst("#customerWizard").remove();
				}
			}
		}
		
		// The size check covers the case where #downloadQuote is already gone, in which
		// selectFirst would return null. A total of exactly zero hides the quote link.
		if(order.getTotal().doubleValue() == 0 && document.select("#downloadQuote").size() > 0) {
			document.selectFirst("#downloadQuote").remove();
		}
		
		// The product table is filled from the same resolved order after all links are settled.
		OrderUtils.generateProductTable(document, order);
		
	}
}
