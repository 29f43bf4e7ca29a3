/*
 * Renders a product's support plans for one term as price cards, sorted by weight, on a vendor
 * page. The currency comes from the visitor's IP location and falls back to USD when any step of
 * that lookup fails. Each plan with a price gets a buy form that POSTs to /app/api/setupSupport.
 * The form carries plan, term, product, currency, quantity 1, the price, and a signature computed
 * over those values. A plan whose price cannot be computed shows a disabled "POA" button instead.
 */
package com.elvevik.plugins.licensing.purchase;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.ip.IPResolutionService;
import com.elvevik.api.json.IStackLocation;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.SupportProduct;
import com.elvevik.plugins.licensing.products.Term;
import com.elvevik.plugins.orders.OrderUtils;
import com.elvevik.plugins.orders.Vendor;
import com.elvevik.plugins.orders.checkout.VendorPage;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "support-plans/{productCode}/{term}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = {"i18n"})
public class SupportPlansPage extends VendorPage {

    static Logger log = LoggerFactory.getLogger(SupportPlansPage.class);
    
	@Autowired
	private ProductGroupService productService;

	@Autowired
    private IPResolutionService ipService;
	
	@AutowiredExtension
	private CurrencyService currencyService;

	private String productCode;
	private String term;
	
	@Override
	public String getUri() {
		return "support-plans";
	}
	
	@Override
	protected Vendor getVendor() {
		// The vendor comes from the product named by productCode, so the page's vendor always
		// matches the product in the URL.
		return ((LicensedProduct)productService.getProduct(productCode, LicensedProduct.class)).getProductVendor();
	}
	
	@Override
	public String getUuid() {
		return null;
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		// The base vendor page content is generated before this page adds its own parts to the
		// document.
		super.generateContent(document);
		// "USD" stays the currency if anything in the lookup throws. That covers IP resolution
		// failing, the country having no currency, or a null location or currency causing an
		// exception inside the try.
		String currency = "USD";
		try {
            IStackLocation loc = ipService.resolveIPAddress(Request.getRemoteAddress());
            Currency c = currencyService.getCurrencyForCountry(loc.getCountry_code());
            currency = c.getCode();
		} catch(Throwable ex) {
		    log.info("Failed to lookup IP address {}", Request.getRemoteAddress());
		}
		// The chosen currency code is recorded on the body element as data-currency.
		document.selectFirst("body").attr("data-currency", currency);

		LicensedProduct product = productService.getProduct(productCode, LicensedProduct.class);
		
		// The product code and term from the URL are copied into the #productHolder and
		// #termHolder inputs.
		document.selectFirst("#productHolder").val(productCode);
		document.selectFirst("#termHolder").val(term);
		
		renderPlans(document, currency, product);
	}

	private void renderPlans(Document document, String currency, LicensedProduct product) {

		// The plans are copied into a new list so that sorting does not reorder the product's own
		// collection.
		List<SupportProduct> plans = new ArrayList<>(product.getSupportPlans());
		Element cards = document.selectFirst("#cards");
		
		// Plans are ordered by ascending weight, so a plan of weight 1 is shown before one of
		// weight 5.
		Collections.sort(plans, new Comparator<SupportProduct>() {

			@Override
			public int compare(SupportProduct o1, SupportProduct o2) {
				return o1.getWeight().compareTo(o2.getWeight());
			}
		});
		
		for(ProductGroup plan : plans) {
			renderPlan(cards, (SupportProduct)plan, currency, product);
		}
	}

	private void renderPlan(Element e, SupportProduct supportPlan, String currency, LicensedProduct product) {

		// The term and currency are looked up again for each plan; every card uses the same term
		// from the URL and the same currency code.
		Term term = product.getTerm(this.term);
		Currency c = currencyService.getCurrency(currency);
		Long price = null;
		// Any failure to price the plan for quantity 1 leaves price null, which selects the POA
		// branch below.
		try {
			price = productService.generatePrice(supportPlan, term, 1, c);
		} catch(Throwable ex) {
			// No price available; the plan is shown as POA
		}
		
		Element footer;
		// The footer is captured by the assignment inside the builder chain, so the buy form or
		// the POA button can be added to it afterwards.
		e.appendChild(Html.div("col")
				.appendChild(Html.div("card", "text-center h-100", "me-3", "mt-3")
						.appendChild(Html.div("card-header").appendChild(new Element("h2").text(supportPlan.getName())))
						.appendChild(Html.div("card-body").append(supportPlan.getDisplayHtml()))
						.appendChild(footer = Html.div("card-footer"))));
		
		// The hidden fields repeat the values the signature covers: plan code, term, product code,
		// currency code, quantity 1 and price. For product "P", plan "S" and term "T", the signed
		// string is "P/S/T/1", signed together with the currency and the price as a double. The
		// quantity field and the "1" in that string must stay equal.
		if(Objects.nonNull(price)) {
			footer.appendChild(new Element("form")
					.attr("action", Objects.nonNull(price) ? "/app/api/setupSupport" : "")
					.attr("method", "POST")
					.appendChild(new Element("input").addClass("edition").attr("type", "hidden").attr("name", "support").attr("value", supportPlan.getCode()))
					.appendChild(new Element("input").attr("type", "hidden").attr("name", "term").attr("value", this.term))
					.appendChild(new Element("input").attr("type", "hidden").attr("name", "product").attr("value", productCode))
					.appendChild(new Element("input").attr("type", "hidden").attr("name", "currencyCode").attr("value", currency))
					.appendChild(new Element("input").attr("type", "hidden").attr("name", "quantity").attr("value", "1"))
					.appendChild(new Element("input").attr("type", "hidden").attr("name", "price").attr("value", String.valueOf(price)))
					.appendChild(new Element("input").attr("type", "hidden").attr("name", "signature").attr("value",  
					        OrderUtils.generateSignature(String.format("%s/%s/%s/%d", product.getCode(), supportPlan.getCode(), term.getCode(), 1), c, price.doubleValue())))
					.appendChild(Html.button("btn", "btn-success", "buyNow", "btn-lg")
							.attr("data-edition", supportPlan.getCode())
							.attr("type", "submit").appendChild(Html.i("fa-solid", "fa-cart-shopping-fast", "me-3"))
							.appendChild(Html.span(price + " " + currency, supportPlan.getCode()))));
		} else {
			// Without a price no form is built; only a disabled button showing "POA" is added.
			footer.appendChild(Html.button("btn", "btn-success", "btn-disabled", "btn-lg").appendChild(Html.i("fa-solid", "fa-phone", "me-3"))
					.appendChild(Html.span("POA")));
		}
	}
	
}
