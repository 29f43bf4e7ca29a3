/*
 * Builds the quote request form for one licensed product on a page that needs a signed-in user,
 * filling placeholder elements of the page template in turn (heading, edition, users and quantity,
 * term, currency, customer, support, reseller, existing order). The product is found from
 * productCode, read either as a UUID or as a product code, and its editions, terms and support
 * plans fill the dropdowns. The customer field depends on the session: a session instance with a
 * customer fixes it, otherwise the user searches for one.
 */
package com.elvevik.plugins.licensing.purchase;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.api.ui.renderers.form.FieldSearchFormInput;
import com.elvevik.api.ui.renderers.form.NumberFormInput;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "quoteme/{productCode}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = {"i18n"})
public class QuoteMePage extends AuthenticatedPage {

	@Autowired
	private ProductGroupService productService;
	
	@AutowiredExtension
	private CurrencyService currencyService;
	
	String productCode;
	
	@Override
	public String getUri() {
		return "quoteme";
	}
	
	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		
		Element e = document.selectFirst("#heading");
		
		// productCode may be a UUID or a product code; a UUID goes through the generic object
		// lookup and is cast, anything else is fetched by code. The product must resolve, since
		// its name is read on the next line.
		LicensedProduct product = Utils.isUUID(productCode) ?
				(LicensedProduct) productService.getObjectByUUID(productCode) :
				productService.getProduct(productCode, LicensedProduct.class);
		
		e.text(product.getName());
		
		// The product's UUID travels as a hidden form field, so the submitted form names the
		// product the same way whichever form of productCode was in the URL.
		document.selectFirst("form").appendChild(Html.input("hidden", "product", product.getUuid()).attr("id", "product"));
		
		DropdownInput editionDropdown = new DropdownInput("edition", "productGroup");
		e = document.selectFirst("#editionHolder");
		e.appendChild(Html.div("col-12").appendChild(Html.label("productGroup", "editions.name")));	
		e.appendChild(editionDropdown.renderInputWithValues(product.getEditions(), "", false));
		
		// Users and quantity both render into #quantityHolder, users first with a default of 50,
		// then quantity with a default of 1.
		NumberFormInput usersInput = new NumberFormInput(null, "users", "users", "orders");
		e = document.selectFirst("#quantityHolder");
		usersInput.renderInput(e, "50", false);
		
		NumberFormInput quantityInput = new NumberFormInput(null, "quantity", "quantity", "orders");
		e = document.selectFirst("#quantityHolder");
		quantityInput.renderInput(e, "1", false);
		
		DropdownInput termDropdown = new DropdownInput("term", "productGroup");
		e = document.selectFirst("#termHolder");
		e.appendChild(Html.div("col-12").appendChild(Html.label("productGroup", "terms.name")));	
		e.appendChild(termDropdown.renderInputWithValues(product.getTerms(), "", false));
		
		// The currency dropdown is attached to the page before any options are added to it.
		DropdownInput currencyDropdown = new DropdownInput("currency", "productGroup");
		e = document.selectFirst("#currencyHolder");
		e.appendChild(Html.div("col-12").appendChild(Html.label("currency", "currency.name")));	
		e.appendChild(currencyDropdown.renderInput());
		
		
		// The empty-valued "<Default>" entry is added first, then one entry per currency, each
		// keyed by its UUID and shown by name.
		currencyDropdown.addInputValue("", "<Default>", false);
		
		for(Currency c : currencyService.allObjects()) {
			currencyDropdown.addInputValue(c.getUuid(), c.getName(), false);
		}
		
		// The preselected entry is the empty-valued "<Default>", so no currency is chosen unless
		// the user picks one.
		currencyDropdown.setDefaultValue("<Default>", "", false, "");
		
		e = document.selectFirst("#customerHolder");
		
		// A "userInstance" session attribute that has a customer fixes the customer, shown as a
		// heading and sent as a hidden UUID field. With no instance, or an instance without a
		// customer, a search field over the customer table is shown instead.
		DeployedInstance instance = (DeployedInstance) Request.get().getSession().getAttribute("userInstance");
		if(Objects.nonNull(instance) && Objects.nonNull(instance.getCustomer())) {
			
			e.appendChild(new Element("h3").text(instance.getCustomer().getName()));
			e.appendChild(Html.input("hidden", "customer", instance.getCustomer().getUuid()));
		}
		else {
			
			FieldSearchFormInput customerDropdown = new FieldSearchFormInput("customer", "customer", "customer", 
					String.format("/app/api/objects/%s/table", "customer"),
					"name", "customer", "uuid");
		
			customerDropdown.renderInput(e, "", "", false, false);
		}

		// The support dropdown is rendered first and then filled from the product's support plans.
		e = document.selectFirst("#supportHolder");
		DropdownFormInput supportDropdown = new DropdownFormInput("support", "support", "productGroup");
		supportDropdown.renderInput(e, "", false);
		supportDropdown.renderCollectionValues(product.getSupportPlans(), "");
		
		e = document.selectFirst("#resellerHolder");
		
		// The reseller field searches the same customer table as the customer field, showing the
		// name and submitting the uuid.
		FieldSearchFormInput resellerDropdown = new FieldSearchFormInput("reseller", "reseller", "orders", 
				String.format("/app/api/objects/%s/table", "customer"),
				"name", "reseller", "uuid");
		resellerDropdown.renderInput(e, "", "", false, false);
		
		e = document.selectFirst("#existingOrderHolder");
		
		// The existing-order field searches the orders table, showing orderReference and
		// submitting the order's uuid.
		FieldSearchFormInput existingOrderDropdown = new FieldSearchFormInput("existingOrder", "existingOrder", "productGroup", 
				String.format("/app/api/objects/%s/table", "orders"),
				"orderReference", "existingOrder", "uuid");
		existingOrderDropdown.renderInput(e, "", "", false, false);
	}
	
}
