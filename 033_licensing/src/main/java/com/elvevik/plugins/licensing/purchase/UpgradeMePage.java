/*
 * Builds the upgrade form for a completed order identified by uuid. The product, term and user
 * count come from the order's line items whose product code parses as a product code. The form
 * shows the upgrade discount from the license service and prefills most fields from the order. A
 * perpetual term limits the term choice to the current term, the currency is fixed to the order's
 * currency, the customer is always fixed, and the reseller is fixed only for reseller orders.
 */
package com.elvevik.plugins.licensing.purchase;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.api.ui.renderers.form.FieldSearchFormInput;
import com.elvevik.api.ui.renderers.form.NumberFormInput;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.licensing.products.Term;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.currency.CurrencyService;

import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "upgrade/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = {"i18n"})
public class UpgradeMePage extends AuthenticatedPage {

	@Autowired
	private ProductGroupService productService;
	
	@AutowiredExtension
	private CurrencyService currencyService;
	
	@AutowiredExtension
	private OrderService orderService;
	
	@Autowired
	private LicenseService licenseService;
	
	String uuid;
	
	@Override
	public String getUri() {
		return "upgrade";
	}
	
	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		
		Element e = document.selectFirst("#heading");
		
		Order order = (Order) orderService.getObjectByUUID(uuid);
		
		// Only completed orders can be upgraded; any other order stops page generation with an
		// exception.
		if(!order.isCompleted()) {
			throw new IllegalStateException("Order " + order.getOrderReference() + " cannot be upgraded because it has not been completed!");
		}
		
		boolean perpetual = false;
		
		LicensedProduct product = null;
		Term term = null;
		long users = 50L;
		
		// Each matching line item overwrites the product, term, perpetual flag, heading and user
		// count, so when an order has several product lines the last one wins.
		for(OrderLineItem item : order.getItems()) {
			if(ProductUtils.isProductCode(item.getProductCode())){
				product = productService.getProduct(ProductUtils.getProduct(item.getProductCode()), LicensedProduct.class);
				term = product.getTerm(ProductUtils.getTerm(item.getProductCode()));
				// A license term of 0 marks the term as perpetual, which later limits the term
				// dropdown.
				perpetual = term.getLicenseTerm() == 0;
				e.text(item.getProductName());
				// The user count is decoded from the line item's product code and prefills the
				// users input.
				users = ProductUtils.getQuantityLong(item.getProductCode());
			}
		}
		
		// An order with no line item that parses as a product code cannot be upgraded and stops
		// here.
		if(Objects.isNull(product)) {
			throw new IllegalStateException("There is no purchase code in the order " + order.getOrderReference());
		}
		
		// The discount is written into every #discount element and into the header; for example,
		// 120.0 on an order in EUR reads "120.0 EUR discount available".
		Double discount = licenseService.generateUpgradeDiscount(order);
		
		document.select("#discount").val(discount.toString());
		document.selectFirst("#discountHeader").text(discount.toString() + " " + order.getCurrency().getCode() + " discount available");
		
		// The hidden "upgrade" field carries the original order's UUID, and the "product" field
		// carries the product's UUID.
		document.selectFirst("form").appendChild(Html.input("hidden", "upgrade", order.getUuid()).attr("id", "upgrade"));
		document.selectFirst("form").appendChild(Html.input("hidden", "product", product.getUuid()).attr("id", "product"));
		
		DropdownInput editionDropdown = new DropdownInput("edition", "productGroup");
		e = document.selectFirst("#editionHolder");
		e.appendChild(Html.div("col-12").appendChild(Html.label("productGroup", "editions.name")));	
		e.appendChild(editionDropdown.renderInputWithValues(product.getEditions(), "", false));
		
		NumberFormInput usersInput = new NumberFormInput(null, "users", "users", "orders");
		e = document.selectFirst("#quantityHolder");
		usersInput.renderInput(e, String.valueOf(users), false);
		
		NumberFormInput quantityInput = new NumberFormInput(null, "quantity", "quantity", "orders");
		e = document.selectFirst("#quantityHolder");
		quantityInput.renderInput(e, "1", false);
		
		DropdownInput termDropdown = new DropdownInput("term", "productGroup");
		e = document.selectFirst("#termHolder");
		e.appendChild(Html.div("col-12").appendChild(Html.label("productGroup", "terms.name")));	

		// For a perpetual order the only term offered and preselected is the order's own term;
		// otherwise every term of the product is listed.
		if(perpetual) {
			e.appendChild(termDropdown.renderInput());
			termDropdown.addInputValue(term.getUuid(), term.getName(), false);
			termDropdown.setDefaultValue(term.getName(), term.getUuid(), false, "");
		}
		else {
			e.appendChild(termDropdown.renderInputWithValues(product.getTerms(), "", false));
		}
		
		DropdownInput currencyDropdown = new DropdownInput("currency", "productGroup");
		e = document.selectFirst("#currencyHolder");
		e.appendChild(Html.div("col-12").appendChild(Html.label("currency", "currency.name")));	
		e.appendChild(currencyDropdown.renderInput());
		
		// The currency is locked to the order's currency, offered as the single option and
		// preselected.
		currencyDropdown.addInputValue(order.getCurrency().getUuid(), order.getCurrency().getName(), false);
		currencyDropdown.setDefaultValue(order.getCurrency().getName(), order.getCurrency().getUuid(), false, "");
		
		e = document.selectFirst("#customerHolder");
		e.appendChild(new Element("h3").text(order.getCustomer().getName()));
		e.appendChild(Html.input("hidden", "customer", order.getCustomer().getUuid()));

		// Reseller orders fix the reseller as a heading and a hidden UUID field; other orders get
		// a reseller search over the customer table.
		if(order.isResellerOrder()) {
			e = document.selectFirst("#resellerHolder");
			e.appendChild(new Element("h3").text(order.getReseller().getName()));
			e.appendChild(Html.input("hidden", "reseller", order.getReseller().getUuid()));
		}
		else {
			e = document.selectFirst("#resellerHolder");
			FieldSearchFormInput resellerDropdown = new FieldSearchFormInput("reseller", "reseller", "orders", 
					String.format("/app/api/objects/%s/table", "customer"),
					"name", "reseller", "uuid");
			resellerDropdown.renderInput(e, "", "", false, false);
			
		}
		
		// The support dropdown is rendered first and then filled from the product's support plans,
		// as on the quote page.
		e = document.selectFirst("#supportHolder");
		DropdownFormInput supportDropdown = new DropdownFormInput("support", "support", "productGroup");
		supportDropdown.renderInput(e, "", false);
		
		supportDropdown.renderCollectionValues(product.getSupportPlans(), "");
		
		// The existing-order search is still shown, over the orders table by orderReference, next
		// to the hidden upgrade field.
		e = document.selectFirst("#existingOrderHolder");
		
		FieldSearchFormInput existingOrderDropdown = new FieldSearchFormInput("existingOrder", "existingOrder", "productGroup", 
				String.format("/app/api/objects/%s/table", "orders"),
				"orderReference", "existingOrder", "uuid");
		existingOrderDropdown.renderInput(e, "", "", false, false);
	}
	
}
