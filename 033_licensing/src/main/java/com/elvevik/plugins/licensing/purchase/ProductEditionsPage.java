/*
 * Builds the purchase page for one product and billing term, both taken from the productCode and
 * term fields. generateContent first picks a display currency. It then throws UriRedirect to
 * another term in three cases: the requested term is not paid, it needs a deployment and the
 * session has no "userInstance", or the instance holds a paid perpetual term while a non-perpetual
 * one was asked for. After that it fills template placeholders in a set order: term buttons,
 * quantity input, edition cards, then FAQs. When a non-evaluation instance's current order earns
 * an upgrade discount, it also adds a success notice. getVendor and the render helpers all read
 * the same productCode and term fields.
 */
package com.elvevik.plugins.licensing.purchase;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.ip.IPResolutionService;
import com.elvevik.api.json.IStackLocation;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.licensing.products.Term;
import com.elvevik.plugins.orders.CRMConfiguration;
import com.elvevik.plugins.orders.Faq;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.Vendor;
import com.elvevik.plugins.orders.checkout.VendorPage;
import com.elvevik.plugins.orders.currency.CurrencyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jline.utils.Log;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "product-editions/{productCode}/{term}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class ProductEditionsPage extends VendorPage {

	static Logger log = LoggerFactory.getLogger(ProductEditionsPage.class);
	
	@Autowired
	private ProductGroupService productService; 
	
	@Autowired
	private SingletonObjectDatabase<CRMConfiguration> crmConfig; 
	
	@Autowired
	private IPResolutionService ipService;

	@AutowiredExtension
	private CurrencyService currencyService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private ObjectService objectService;
	
	private String productCode;
	private String term;

	@Override
	public String getUri() {
		return "product-editions";
	}

	@Override
	protected Vendor getVendor() {
		// Resolves the vendor through productCode, so this only works once the page's productCode
		// is set.
		return productService.getProduct(productCode, LicensedProduct.class).getProductVendor();
	}
	
	@Override
	public String getUuid() {
		return null;
	}

	protected void generateContent(org.jsoup.nodes.Document document) throws IOException {

		super.generateContent(document);

		// An explicit currency request parameter wins. Otherwise the page defaults to USD and
		// tries to map the caller's IP country to a currency.
		String currency = Request.get().getParameter("currency");
		if (Objects.isNull(currency)) {
			currency = "USD";
			try {
				IStackLocation loc = ipService.resolveIPAddress(Request.getRemoteAddress());
				var c = currencyService.getCurrencyForCountry(loc.getCountry_code());
				currency = c.getCode();
			} catch (Throwable e2) {
				Log.info("Failed to lookup IP address {}", Request.getRemoteAddress());
			}
		}
		// Exposes the chosen currency on the body element; the same value is passed to
		// renderEditions for the purchase forms.
		document.selectFirst("body").attr("data-currency", currency);

		LicensedProduct product = productService.getProduct(productCode, LicensedProduct.class);

		// selectFirst returns null when the template lacks #productHolder or #termHolder, so these
		// ids must exist or this line throws.
		document.selectFirst("#productHolder").val(productCode);
		document.selectFirst("#termHolder").val(term);

		/* Redirect to the first paid product license if the selected one term isn't valid */
		var requestedTerm = product.getTerm(term);
		// Example: a request for a free or default term redirects to the first paid term in
		// product.getTerms() order. If the product has no paid term at all, the page fails with
		// IllegalStateException.
		if(!isPaidTerm(requestedTerm)) {
			for(var t : product.getTerms()) {
				if(isPaidTerm(t)) {
					if(log.isInfoEnabled())
						log.info("Redirecting purchase page to {}/{} beause {}  is not a paid term", productCode, t.getCode(), requestedTerm.getCode());
					throw new UriRedirect("/app/ui/product-editions/" + productCode + "/" + t.getCode());
				}
			}
			throw new IllegalStateException("This page has no chargable items to display");
		}

		// Evaluation purchases hide the quantity block; renderQuantity still fills it, but it
		// stays invisible.
		if("EVAL".equals(term)) {
			document.selectFirst("#quantityHolder").addClass("d-none");
		}

		/* Redirect to first chargable product if no instance and the requested
		   term requires deployment
		 */
		var instance = ((DeployedInstance)Request.get().getSession().getAttribute("userInstance"));
		// Redirects only when a paid term without deployment exists. If none is found, the loop
		// ends and the requested term is rendered anyway.
		if(Objects.isNull(instance) && requestedTerm.getRequiresDeployment()) {
			/* Redirect to the first paid product license if the requested term requires
			   an instance
			*/
			for(var t : product.getTerms()) {
				if(!t.getRequiresDeployment() && isPaidTerm(t)) {
					if(log.isInfoEnabled())
						log.info("Redirecting purchase page to {}/{} because {} requires a deployment and no instance has been found", productCode, t.getCode(), requestedTerm.getCode());
					throw new UriRedirect("/app/ui/product-editions/" + productCode + "/" + t.getCode());
				}
			}
		}

		if(Objects.nonNull(instance)) {
			// Example: an instance bought on a paid perpetual term (licenseTerm 0) that requests
			// an annual term is sent back to its own perpetual term's page.
			if(StringUtils.isNotBlank(instance.getPurchaseCode())) {
				var instanceTerm = product.getTerm(ProductUtils.getTerm(instance.getPurchaseCode()));
				if(isPaidTerm(instanceTerm) && instanceTerm.getLicenseTerm() == 0) {
					if(product.getTerm(term).getLicenseTerm() != 0) {
						if(log.isInfoEnabled())
							log.info("Redirecting purchase page to {}/{} because the instance has a chargable perpetual term and {} is not perpetual ", productCode, instanceTerm.getCode(), term);
						throw new UriRedirect("/app/ui/product-editions/" + productCode + "/" + instanceTerm.getCode());
					}
				}
			}

		}

		// Show the selectable terms
		renderTerms(document, product, term, instance);
		renderQuantity(document, product);
		renderEditions(document, product, currency);
		renderFaqs(document, product);
		
    	if(Objects.nonNull(instance)) {
    		// The upgrade notice needs a non-evaluation instance whose purchase code parses as a
    		// product code and whose term has a positive renewal rate. The discount comes from the
    		// instance's current order and is shown in that order's currency.
    		if(!instance.isEvaluation() && ProductUtils.isProductCode(instance.getPurchaseCode())) {
    			var instanceTerm = product.getTerm(ProductUtils.getTerm(instance.getPurchaseCode()));
    			if(instanceTerm.getRenewalRate() > 0) {
    				Order currentOrder = objectService.objectFromReference(instance.getCurrentOrder(), com.elvevik.plugins.orders.Order.class);
    				var discount = licenseService.generateUpgradeDiscount(currentOrder);
    				if(discount > 0) {
    					Feedback.success("deployedInstance", "upgrade.text", discount, currentOrder.getCurrency().getCode());
    				}
    			}
    		}
    	}

	}

	private void renderFaqs(Document document, ProductGroup product) {
		// The whole FAQ section is skipped when the product has no FAQ list, even if the vendor or
		// global configuration has FAQs.
		if(Objects.nonNull(product.getFaqs())) {
			int idx = 0;
			Element faqs = document.selectFirst("#faqAccordion");
			List<Faq> tmp = new ArrayList<Faq>();
			// FAQs are collected as product first, then vendor, then global. Collections.sort is
			// stable, so equal weights keep that source order.
			tmp.addAll(product.getFaqs());
			
			var vendor = product.getProductVendor().getFaqs();
			if(Objects.nonNull(vendor)) {
				tmp.addAll(vendor);
			}
			
			var global = crmConfig.getObject(CRMConfiguration.class).getFaqs(); 
			if(Objects.nonNull(global)) {
				tmp.addAll(global);
			}
			
			// Ascending weight order: a lower weight appears higher on the page.
			Collections.sort(tmp, new Comparator<Faq>() {
				@Override
				public int compare(Faq o1, Faq o2) {
					return o1.getWeight().compareTo(o2.getWeight());
				}
			});

			for(var faq : tmp) {
				// idx starts at 1, so the first FAQ gets heading1/collapse1 and is the only one
				// rendered expanded. All later items start collapsed.
				idx++;
				// The paired ids tie each button to its panel through data-bs-target,
				// aria-controls and aria-labelledby.
				String id = "heading" + String.valueOf(idx);
				String collapse = "collapse" + String.valueOf(idx);
				faqs.appendChild(Html.div("accordion-item")
							.appendChild(new Element("h2").addClass("accordion-header").attr("id", id)
								.appendChild(Html.button("accordion-button" + (idx != 1 ? " collapsed" : ""))
									.attr("type", "button").attr("data-bs-toggle", "collapse")
									.attr("data-bs-target", "#" + collapse)
									.attr("aria-expanded", idx == 1 ? "true" : "false")
									.attr("aria-controls", collapse)
									.text(faq.getQuestion())))
							.appendChild(Html.div().attr("id", collapse)
									.addClass("p-3 accordion-collapse collapse" + (idx == 1 ? " show" : ""))
									.attr("aria-labelledby", id)
									.attr("data-bs-parent", "#faqAccordion")
									.appendChild(Html.div("accordion-body"))
									.text(faq.getAnswer())));
			}
		}
	}

	private void renderEditions(Document document, LicensedProduct product, String currency) {
		ArrayList<Edition> editions = new ArrayList<Edition>();
		for(Edition edition : product.getEditions()) {
			// Only chargeable editions with a non-negative weight are shown, so a negative weight
			// hides an edition.
			if(edition.getChargable() && edition.getWeight()>=0) {
				editions.add(edition);
			}
		}
		
		Element cards = document.selectFirst("#cards");
		Collections.sort(editions, new Comparator<Edition>() {

			@Override
			public int compare(Edition o1, Edition o2) {
				return o1.getWeight().compareTo(o2.getWeight());
			}});

		// Cards are laid out three per row. Example: 7 editions give rows of 3, 3 and 1. With
		// exactly 6, a new empty row is still appended after the sixth.
		int cols = 0;
		Element row;
		cards.appendChild(row = Html.div("row", "mb-3"));
		for(Edition edition : editions) {
			renderEdition(row, edition, currency, edition);
			if(++cols == 3) {
				cards.appendChild(row = Html.div("row", "mb-3"));
				cols = 0;
			}
		}
	}
	
	private void renderQuantity(Document document, ProductGroup product) {
		
		Element e = document.selectFirst("#quantityHolder");
		// A quantity choice appears only when the product allows a range. When minimum equals
		// maximum, the form gets a hidden quantity of 1.
		if(product.getMinimumQuantity() < product.getMaximumQuantity()) {
			// The quantity comes from the request parameter, then the session attribute
			// "selectedQuantity0", then the product minimum.
			String quantity = (String) Request.get().getParameter("quantity");
			if(Objects.isNull(quantity)) {
				quantity = (String) Request.get().getSession().getAttribute("selectedQuantity0");
				if(Objects.isNull(quantity)) {
					quantity = product.getMinimumQuantity().toString();
				}
			}
			e.appendChild(Html.div("col-12", "mt-5", "text-center")
							.appendChild(Html.p("How many %s does your team require?".formatted(product.getUnitDescription().toLowerCase())).addClass("h2")))
			 .appendChild(Html.div("col-md-2", "offset-md-5", "mt-1", "text-center")
							.appendChild(Html.input("number", "quantity", quantity)
								.addClass("form-control form-control-lg col-1 fw-bold")
								.attr("id", "quantity")
								.attr("min", product.getMinimumQuantity().toString())
								.attr("max", product.getMaximumQuantity().toString())
								.attr("step", product.getStepQuantity().toString())
								.appendChild(new Element("button").addClass("btn btn-success mt-3").attr("id", "quoteme").text("Get Price"))));
		} else {
			e.appendChild(Html.input("hidden", "quantity", "1").attr("id", "quantity"));
		}
	}

	private void renderTerms(Document doc, LicensedProduct product, String selectedTerm, DeployedInstance instance) {
		Element e = doc.selectFirst("#terms");
		e.appendChild(Html.div().appendChild(Html.p("Select your preferred billing cycle and license terms.").addClass("small")));
		Element group;
		e.appendChild(group = Html.div("btn-group").attr("role", "group"));
		List<Term> displayTerms = new ArrayList<Term>();
		List<String> codes = new ArrayList<String>();
		for(Term term :  productService.getChargableTerms(product)) {
			// A term is listed only when it is paid and either needs no deployment or an instance
			// exists. It also needs a non-negative weight.
			if(isPaidTerm(term) && (!Objects.isNull(instance) || !term.getRequiresDeployment())) {
				if(term.getWeight()>=0) {
					// Issue-once-only terms are dropped when the instance's customer already holds
					// a license for this product on the same term.
					if(term.getIssueOnceOnly() && Objects.nonNull(instance) && Objects.nonNull(instance.getCustomer())) {
						boolean allowed = true;
						for(var lic : licenseService.getLicensesForCustomer(instance.getCustomer())) {
							if(!lic.getProduct().equals(product)) {
								continue;
							}
							var licensedTerm = product.getTerm(ProductUtils.getTerm(lic.getPurchaseCode()));
							if(licensedTerm.equals(term)) {
								allowed = false;
								break;
							}
						}
						if(!allowed) {
							continue;
						}
					}
					// An instance on a perpetual term (licenseTerm 0) only sees other perpetual
					// terms, matching the redirect rule in generateContent.
					if(Objects.nonNull(instance) && StringUtils.isNotBlank(instance.getPurchaseCode())) {
						var instanceTerm = product.getTerm(ProductUtils.getTerm(instance.getPurchaseCode()));
						if(instanceTerm.getLicenseTerm() == 0) {
							if(term.getLicenseTerm() != 0) {
								continue;
							}
						}
					}

					displayTerms.add(term);
					codes.add(term.getCode());
				}
			}
		}
		// Reaching here with no terms means every chargeable term was filtered out, and the page
		// fails rather than rendering an empty picker.
		if(displayTerms.isEmpty()) {
			throw new IllegalStateException("There are no products to show!");
		}
		// Here term is the requested term field. An EVAL request whose term was filtered out
		// redirects to the first displayable term.
		if("EVAL".equals(term) && !codes.contains(term)) {
			throw new UriRedirect("/app/ui/product-editions/" + productCode + "/" + codes.iterator().next());
		}
		// The highlighted term is the requested one if it survived filtering, otherwise the first
		// displayable term.
		String displayTerm = null;
		for(var t : displayTerms) {
			if(t.getCode().equals(term)) {
				displayTerm = term;
			}
		}
		if(Objects.isNull(displayTerm)) {
			displayTerm = displayTerms.iterator().next().getCode();
		}
		// Every displayable term becomes a link to its own product-editions URL. Only the selected
		// one uses the solid success style.
		for(var term : displayTerms) {
			if(displayTerm.equals(term.getCode())) {
				group.appendChild(Html.a("/app/ui/product-editions/" + product.getCode() + "/" + term.getCode())
						.attr("type", "button")
						.text(term.getName())
						.addClass("btn btn-success"));
			} else {
				group.appendChild(Html.a("/app/ui/product-editions/" + product.getCode() + "/" + term.getCode())
						.attr("type", "button")
						.text(term.getName())
						.addClass("btn btn-outline-success"));
			}
		}

		// The text under the buttons describes the highlighted term, which may differ from the
		// requested term when that one was filtered out.
		Term activeTerm = product.getTerm(displayTerm);
		e.appendChild(Html.div()
						  .appendChild(new Element("h5").text(activeTerm.getDisplayText()).addClass("mt-3")));
	}

	private boolean isPaidTerm(Term term) {
		// A term counts as paid only if it is not the default term, is chargeable, and has a
		// multiplier above zero.
		return !term.isDefaultTerm() && term.getChargable() && term.getMultiplier() > 0.0;
	}

	private void renderEdition(Element e, Edition edition, String currency, Edition product) {
		Element footer;
		// The edition's display HTML is parsed into the card body, while the name goes into the
		// header as text.
		e.appendChild(Html.div("col")
			.appendChild(Html.div("card", "text-center h-100", "me-3", "mt-3")
				.appendChild(Html.div("card-header")
					.appendChild(new Element("h2").text(edition.getName())))
				.appendChild(Html.div("card-body")
								.append(edition.getDisplayHtml()))
				.appendChild(footer = Html.div("card-footer"))));
		// Editions without price-on-application get a POST form to /app/api/setupPurchase carrying
		// edition, term, product and currency. Its quantity, price and signature inputs are
		// emitted empty.
		if(!edition.getDisplayPoa()) {
			footer.appendChild(new Element("form")
							.attr("action", "/app/api/setupPurchase").attr("method", "POST")
							.appendChild(new Element("input").addClass("edition")
										.attr("type", "hidden")
										.attr("name", "edition")
										.attr("value", edition.getCode()))
							.appendChild(new Element("input")
										.attr("type", "hidden")
										.attr("name", "term")
										.attr("value", this.term))
							.appendChild(new Element("input")
									.attr("type", "hidden")
									.attr("name", "product")
									.attr("value", productCode))
							.appendChild(new Element("input")
									.attr("type", "hidden")
									.attr("name", "currencyCode")
									.attr("value", currency))
							.appendChild(new Element("input")
									.attr("type", "hidden")
									.attr("name", "quantity")
									.attr("value", ""))
							.appendChild(new Element("input")
									.attr("type", "hidden")
									.attr("name", "price")
									.attr("value", ""))
							.appendChild(new Element("input")
									.attr("type", "hidden")
									.attr("name", "signature")
									.attr("value", ""))
							.appendChild(Html.button("btn", "btn-success", "buyNow", "btn-lg").attr("data-edition", edition.getCode())
									.attr("type", "submit")
									.appendChild(Html.i("fa-solid", "fa-cart-shopping-fast", "me-3"))
									.appendChild(Html.span("POA", edition.getCode()))));
		} else {
			// Price-on-application editions get a link to the edition's own POA URL instead,
			// opened in a new browser tab.
			footer.appendChild(Html.a(edition.getDisplayPoaLink(), "btn", "btn-success", "btn-lg").attr("target", "_blank")
					.appendChild(Html.i("fa-solid", "fa-cart-shopping-fast", "me-3"))
					.appendChild(Html.span("POA", edition.getCode())));
		}
	}

}
