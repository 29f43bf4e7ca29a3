/*
 * Builds the authenticated subscription page. The page has a block describing the tenant's current
 * subscription state, an optional quantity slider, monthly/annual term radios and a row of product
 * cards. Each card carries a form that posts to a Stripe endpoint. generateAuthenticatedContent
 * drives the whole render, and a POST re-renders the page the same way, reading quantity and term
 * from the current request. If the tenant is subscribing and the service reports an active
 * subscription, only the selected product is shown, with a manage button. Otherwise the active
 * products for the chosen term are shown, sorted by weight, each with a buy button.
 * renderInformation is static so the dashboard widget can reuse it.
 */
package com.elvevik.plugins.subscriptions.ui;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.ip.IPResolutionService;
import com.elvevik.api.json.IStackLocation;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.plugins.subscriptions.ActiveSubscription;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionService;
import com.elvevik.plugins.subscriptions.ProductSubscription;
import com.elvevik.plugins.subscriptions.StripeConfiguration;
import com.elvevik.plugins.subscriptions.SubscriptionTerm;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(
		extensions = {
			"jquery",
			"bootstrap",
			"fontawesome",
			"elvevik-utils"
		}
)
@PageProcessors(extensions = "i18n")
public class MySubscription extends AuthenticatedPage {

	public static final String TERM = "subscriptionTerm";
	
	@Autowired
	private SystemOnlyObjectDatabase<ProductSubscription> productService;

	@Autowired
	private ActiveSubscriptionService subscriptionService; 
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private SystemSingletonObjectDatabase<StripeConfiguration> stripeConfig;
	

	@Autowired
	private IPResolutionService ipService; 
	
	@Override
	public String getUri() {
		return "subscribe";
	}

	// A POST produces the same page as a GET. The posted quantity and term reach the render
	// through Request.get() parameters, not through this method's arguments.
	@Override
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		generateAuthenticatedContent(document);
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		super.generateAuthenticatedContent(document);
		
		// The Stripe script is added to the head, and the same URL is allowed in the script-src
		// policy. Without the policy entry the browser would refuse to load the script.
		PageHelper.appendHeadScript(document, "https://js.stripe.com/v3/");
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "https://js.stripe.com/v3/");
		
		// The permission check comes before any subscription data is read. If it fails, none of
		// the content below is rendered.
		permissionService.assertPermission("manage.subscription");
		
		ActiveSubscription subs = subscriptionService.getActiveSubscription();
		
		StripeConfiguration stripe = stripeConfig.getObject(StripeConfiguration.class);
		
		Element e = document.selectFirst("#info");
		renderInformation(e, subscriptionService.isActive(subs), subs, "h2", stripe);
		
		e = document.selectFirst("#quantityHolder");
		// With no quantity parameter, the slider and the hidden form inputs start at the
		// configured minimum quantity.
		String quantity =  Request.get().getParameter("quantity");
		if(Objects.isNull(quantity)) {
			quantity = stripe.getMinQuantity().toString();
		}
		
		// The slider is only rendered when quantity is enabled. The quantity string is still
		// passed into every card form either way.
		if(stripe.isEnableQuantity()) {
			renderQuantitySelection(document, e, stripe, subs, quantity);
		}
		
		e = document.selectFirst("#cards");
		
		// USD is the default. Only a resolved currency code of GBP or EUR changes it, so a
		// location reporting something like JPY stays USD. An IOException from resolution also
		// leaves USD.
		String currency = "USD";
		try {
			
			
			IStackLocation loc = ipService.resolveIPAddress(Request.getRemoteAddress());
			switch(loc.getCurrency().getCode()) {
			case "GBP":
				currency = "GBP";
				break;
			case "EUR":
				currency = "EUR";
				break;
			default:
				break;
			}
		} catch (IOException e1) {
			// Location could not be resolved, stay with USD
		}
		
		// With no term parameter the page uses MONTHLY. A value that names no SubscriptionTerm
		// constant makes valueOf throw IllegalArgumentException.
		String term = Request.get().getParameter("term");
		if(Objects.isNull(term)) {
			term = SubscriptionTerm.MONTHLY.name(); 
		}
		
		renderTerm(document, 
				SubscriptionTerm.valueOf(term), 
				subs);
		
		
		if(subs.isSubscribing() && subscriptionService.hasActiveSubscription()) {
			renderSubscription(e, subs.getSelectedSubscription(), "/app/api/stripe/subscriptions/manage", generateManageButton(), currency, quantity);
		} else {
			
			// The search keeps products that are active and match the chosen term. It is copied
			// into an ArrayList so it can be sorted in place.
			List<ProductSubscription> subscriptions = new ArrayList<ProductSubscription>(productService.searchObjects(ProductSubscription.class, 
					SearchField.eq("active", true),
					SearchField.eq("term", term)));
					
			// Products are sorted in ascending weight, so weights 10, 5 and 20 render as 5, 10 and
			// 20. A null weight on the left-hand product throws NullPointerException.
			Collections.sort(subscriptions, new Comparator<ProductSubscription>() {
				@Override
				public int compare(ProductSubscription o1, ProductSubscription o2) {
					return o1.getWeight().compareTo(o2.getWeight());
				}
			});
			
			for(ProductSubscription sub : subscriptions) {
				if(sub.getActive()) {
					// A fresh button is generated for every card. In jsoup, appending an element
					// re-parents it, so a shared button would end up only on the last card.
					renderSubscription(e, sub, "/app/api/stripe/subscriptions/checkout", generateBuyButton(), currency, quantity);
				}
			}
		}
		
		
	}

	// Both radios share the name term, so only one is submitted. The current term is pre-checked.
	// While subscribing, both radios are disabled so the term cannot be switched from this page.
	private void renderTerm(Document doc, SubscriptionTerm term, ActiveSubscription subs) {
		
		Element e = doc.selectFirst("#term");
		
		Element monthly = Html.input("radio", "term", SubscriptionTerm.MONTHLY.name()).addClass("jad-radio-input");
		Element annual  = Html.input("radio", "term", SubscriptionTerm.ANNUAL.name()).addClass("jad-radio-input");
		e.appendChild(monthly)
		 .appendChild(Html.i18n("productSubscription", "monthly.text").addClass("me-5"))
		 .appendChild(annual)
		 .appendChild(Html.i18n("productSubscription", "annual.text"));
		
		// Any term other than ANNUAL checks the monthly radio.
		switch(term) {
		case ANNUAL:
			annual.attr("checked", true);
			break;
		default:
			monthly.attr("checked", true);
			break;
		}
		
		if(subs.isSubscribing()) {
			annual.attr("disabled", true);
			monthly.attr("disabled", true);
		}
	}

	// The quantity is written into the page's #hiddenQuantity field and shown above a range input
	// bounded by the configured min and max. While subscribing, the range is disabled and the help
	// paragraph shows the unit-disabled text instead of the unit-help text.
	private void renderQuantitySelection(
			Document doc,
			Element e, 
			StripeConfiguration stripe, 
			ActiveSubscription subs, 
			String quantity) {
		
		doc.selectFirst("#hiddenQuantity").val(quantity);
		
		e.appendChild(
				Html.div("col-12", "mt-5").appendChild(
					new Element("label")
						.attr("for", "quantity")
						.addClass("form-label w-100 text-center")
						.appendChild(new Element("h2") 
							.appendChild(new Element("span")
								.text(quantity)
								.addClass("me-1")
								.attr("id", "quantityDisplay"))
							.appendChild(Html.span(stripe.getUnitDescription())))
						.appendChild(
							
							Html.input("range", "quantity", quantity)
								.attr("id", "quantity")
								.attr("disabled", subs.isSubscribing())
								.addClass("w-100")
								.attr("min", stripe.getMinQuantity().toString())
								.attr("max", stripe.getMaxQuantity().toString())
								.appendChild(
									Html.p(subs.isSubscribing() ? stripe.getUnitDisabled() : stripe.getUnitHelp())
										.addClass("alert alert-success mt-3"))
							)
						
						));
	}

	// Appends a #mySubscription div under e and fills it with headerTag elements. When active, the
	// headline reads currentlySubscribed, currentTrialing or freeSubscription, in that order of
	// precedence. It is followed by either an "until" date line or a subscriptionIssue warning,
	// depending on hasActiveSubscription. When inactive, a single danger line shows the
	// subscriptionEnded or trialEnded text with the expiry date.
	public static void renderInformation(Element e, boolean active, ActiveSubscription subs, String headerTag, StripeConfiguration stripe) {
		
		Element div;
		e.appendChild(Html.div("col-12 my-3") 
			    .appendChild(div = Html.div().attr("id", "mySubscription")));
		
		if(active){
			div.appendChild(new Element(headerTag).appendChild( 
					Html.i18n(
						"activeSubscription", 
							subs.isSubscribing() ? "text.currentlySubscribed" : stripe.isInitialTrial() ? "text.currentTrialing" : "text.freeSubscription",
						subs.getSelectedSubscription().getName())));
			
			// Being static, this method has no injected fields, so it fetches the service bean
			// from the ApplicationServiceImpl instance.
			if(ApplicationServiceImpl.getInstance().getBean(ActiveSubscriptionService.class).hasActiveSubscription()) {
				// The until-date line appears when subscribing, or when initial trials are enabled
				// and an expiry date exists. For a free subscription with no expiry, nothing is
				// added.
				if(subs.isSubscribing() || (stripe.isInitialTrial() && Objects.nonNull(subs.getExpires()))) {
					div.appendChild(new Element(headerTag).addClass("text-success").appendChild(
							Html.i18n(
									"activeSubscription", 
									subs.isSubscribing() ? "text.subscribedUntil" : "text.trialUntil",
									Utils.formatDate(subs.getExpires()))));
				}
			} else {
				div.appendChild(new Element(headerTag).addClass("text-warning").appendChild(
						Html.i18n(
								"activeSubscription", 
								"subscriptionIssue.text")));
			}
		} else {
			div.appendChild(new Element(headerTag).addClass("text-danger").appendChild(
					Html.i18n(
							"activeSubscription", 
							subs.isSubscribing() ? "text.subscriptionEnded": "text.trialEnded",
							Utils.formatDate(subs.getExpires()))));
		}
	}
	
	private Element generateManageButton() {
		return new Element("button")
				.addClass("btn btn-dark ntn-lg")
				.appendChild(Html.i("fa-solid fa-check-square me-1"))
				.appendChild(Html.i18n("productSubscription","manageSubscription.name"));
	}
	
	private Element generateBuyButton() {
		return new Element("button")
				.addClass("btn btn-success ntn-lg")
				.appendChild(Html.i("fa-solid fa-shopping-cart me-1"))
				.appendChild(Html.i18n("productSubscription","buy.name"));
	}
	
	// Appends one card with the product name, its HTML body and a POST form. The form carries the
	// product uuid and the quantity. The hidden quantity input has class quantityInput, so every
	// card form shares one selector.
	private void renderSubscription(Element e, ProductSubscription sub, String action, Element button, String currency, String quantity) {
		
		e.appendChild(
				Html.div("col").appendChild(
					Html.div("card", "text-center h-100", "me-3").appendChild(
						Html.div("card-header").appendChild(
								new Element("h2").text(sub.getName()))).appendChild(
						Html.div("card-body").append(sub.getHtml())).appendChild(
						Html.div("card-footer").appendChild(
							new Element("form")
								.attr("action", action)
								.attr("method", "POST").appendChild(
									new Element("input")
										.attr("type", "hidden")
										.attr("name", "productSubscription")
										.attr("value", sub.getUuid())).appendChild(
									new Element("input")
										.addClass("quantityInput")
										.attr("type", "hidden")
										.attr("name", "quantity")
										.attr("value", quantity)).appendChild(button)))));
		
		// The lookup searches the whole container, and #price can only come from the product HTML
		// just appended. Prices are divided by 100 with integer division, so 1999 shows as "19
		// GBP". Removing the id afterwards makes the next card's lookup find its own placeholder,
		// not this one.
		Element price = e.selectFirst("#price");
		if(Objects.nonNull(price)) {
			switch(currency) {
			case "GBP":
				price.text(String.format("%d %s", sub.getPriceGBP().intValue() / 100, currency));
				break;
			case "EUR":
				price.text(String.format("%d %s", sub.getPriceEUR().intValue() / 100, currency));
				break;
			default:
				price.text(String.format("%d %s", sub.getPriceUSD().intValue() / 100, currency));
				break;
			}
			price.removeAttr("id");
		}
	}
}
