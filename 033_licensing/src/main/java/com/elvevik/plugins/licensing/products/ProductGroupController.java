/*
 * Serves the HTTP endpoints for pricing, quoting and checkout setup of licensed products and
 * support plans. The price and quote endpoints resolve a product, edition and term, price them
 * through ProductGroupService, and sign a "product/edition/term/quantity" string together with the
 * currency and amount. setupPurchase and setupSupport rebuild that signature from the posted
 * fields and reject the request if it differs. The setup endpoints build an Order through
 * LicenseService, link it to the DeployedInstance that registerInstance put in the session under
 * "userInstance", stash it with ObjectService and end by throwing UriRedirect to the next checkout
 * page. referenceProducts lists, as a paged table, the product groups the signed-in customer holds
 * licenses for, plus the free products.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.ip.IPResolutionService;
import com.elvevik.api.json.BootstrapTableController;
import com.elvevik.api.json.BootstrapTablePageProcessor;
import com.elvevik.api.json.BootstrapTableResult;
import com.elvevik.api.json.IStackLocation;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.Wizard;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.OrderUtils;
import com.elvevik.plugins.orders.checkout.CustomerWizard;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.ObjectUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.UnknownEntityException;

import org.apache.commons.lang.StringUtils;
import org.jline.utils.Log;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Registered both as an extension and as a Spring MVC controller; the table paging used by
 * referenceProducts comes from BootstrapTableController.
 */
@Extension
@Controller
public class ProductGroupController extends BootstrapTableController<ProductGroup> implements PluginController {

	/**
	 * Session attribute name under which generatePrice stores the last requested quantity, as a
	 * string.
	 */
	public static final String SELECTED_QUANTITY = "selectedQuantity0";
	
	static Logger log = LoggerFactory.getLogger(ProductGroupController.class);
	
	@Autowired
	private ProductGroupService productService; 

	@AutowiredExtension
	private CurrencyService currencyService; 
	
	@AutowiredExtension
	private CustomerService customerService; 
	
	@AutowiredExtension
	private OrderService orderService; 

	@Autowired
	private ObjectService objectService; 
	
	@Autowired
	private IPResolutionService ipService; 
	
	@AutowiredExtension
	private CRMUserDatabase userDatabase;
	
	/**
	 * License store searched by customer uuid during the repeat-evaluation check in setupEval.
	 */
	@Autowired
	private TenantAwareObjectDatabase<License> licenseDatabase;
	
	@Autowired
	private LicenseService licenseService; 
	
	@Autowired
	private DeployedInstanceService instanceService; 
	
	@Autowired
	private TemplateService templateService; 
	
	/**
	 * Returns a signed Price for a code of the form "product/edition/term" at the given quantity.
	 * An unknown currency code falls back to the default currency. Any Throwable, including a code
	 * with fewer than three segments, is logged and returned as an unsuccessful ResourceStatus
	 * carrying the message, while the HTTP status stays 200.
	 */
	@RequestMapping(value = "/app/api/price", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResourceStatus<Price> generatePrice(
			@RequestParam String productCode,
			@RequestParam Long quantity,
			@RequestParam String currency) {

		try {
			
			Currency c;
			try {
				c = currencyService.getCurrency(currency);
			} catch (ObjectNotFoundException e) {
				c = currencyService.getDefaultCurrency();
				// Overwrites the requested code so the Price reports the currency that was
				// actually used.
				currency = c.getCode();
			}
			
			Request.get().getSession().setAttribute(SELECTED_QUANTITY, quantity.toString());
			
			// "P/E/T" yields product "P", edition "E" and term "T"; any segments after the third
			// are ignored.
			String[] elements = productCode.split("/");
			
			LicensedProduct product = productService.getProduct(elements[0], LicensedProduct.class);
			Edition edition = product.getEdition(elements[1]);
			Term term = product.getTerm(elements[2]);
			

			Price price  = new Price();
			price.setProductCode(productCode);
			price.setQuantity(quantity);
			price.setCurrencyCode(currency);
			price.setPrice(productService.generatePrice(product, edition, term, quantity, c));
			// The signed string is built from the resolved entities' codes and the numeric
			// quantity, e.g. "P/E/T/5", plus the currency and the price as a double. setupPurchase
			// formats the posted fields with the same "%s/%s/%s/%d" pattern, so both formats must
			// stay identical for the check to pass.
			price.setSignature(OrderUtils.generateSignature(String.format("%s/%s/%s/%d", product.getCode(), edition.getCode(), term.getCode(), quantity), c, price.getPrice().doubleValue()));
			
			
			return new ResourceStatus<Price>(price);
		} catch(Throwable e) {
			log.error("Failed to generate price", e);
			return new ResourceStatus<Price>(false, e.getMessage());
		}
		
	}
	
	/**
	 * Returns the price of a single unit, derived from the price at the product's minimum
	 * quantity. Unlike generatePrice, it has no catch block, so lookup failures propagate to the
	 * caller.
	 */
	@RequestMapping(value = "/app/api/user-price", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public @AuthenticatedContext(system = true) ResourceStatus<Price> generatePerUserPrice(@RequestParam String code) {
		
		// Currency precedence is the explicit "currency" parameter, then the currency of the
		// caller's IP country, then "USD".
		String currency = Request.get().getParameter("currency");
		
		if(Objects.isNull(currency)) {
			currency = "USD";
			
			try {
				IStackLocation loc = ipService.resolveIPAddress(Request.getRemoteAddress());
				Currency c= currencyService.getCurrencyForCountry(loc.getCountry_code()); 
				currency = c.getCode();
			} catch(Throwable e) {
				// The failure is only logged, so the currency remains "USD". If that code is not
				// found below, the default currency is used instead.
				Log.info("Failed to lookup IP address {}", Request.getRemoteAddress());		
			}

		}
		
		Currency c;
		try {
			c = currencyService.getCurrency(currency);
		} catch (ObjectNotFoundException e) {
			c = currencyService.getDefaultCurrency();
			currency = c.getCode();
		}
		
		String[] elements = code.split("/");
		
		LicensedProduct product = productService.getProduct(elements[0], LicensedProduct.class);
		Edition edition = product.getEdition(elements[1]);
		Term term = product.getTerm(elements[2]);
		

		Price price  = new Price();
		price.setProductCode(code);
		price.setQuantity(1l);
		price.setCurrencyCode(currency);
		// The price is computed for the minimum quantity and divided back to one unit. For
		// example, a minimum of 5 priced at 500 gives 500 / 5 = 100. A product without a minimum
		// quantity fails here.
		price.setPrice(productService.generatePrice(product, edition, term, product.getMinimumQuantity().longValue(), c) / product.getMinimumQuantity());
		// The signature uses quantity 1, matching the single unit reported by setQuantity(1l).
		price.setSignature(OrderUtils.generateSignature(String.format("%s/%s/%s/%d", product.getCode(), edition.getCode(), term.getCode(), 1), c, price.getPrice().doubleValue()));
		
		
		return new ResourceStatus<Price>(price);
	}
	
	/**
	 * Stores a return URL (the parameter, or the Referer header when it is absent) and the
	 * deployed instance in the session. It then always throws a UriRedirect: to the upgrade page
	 * for the instance's current order if it has one, otherwise to the quote page for its product.
	 */
	@RequestMapping(value = "/app/api/deploymentQuote/{uuid}", method = { RequestMethod.POST, RequestMethod.GET })
	public void registerInstance(
					@RequestParam(required = false) String returnTo, 
					@PathVariable String uuid) throws RepositoryException, UnknownEntityException, ObjectException {
	
		if(Objects.isNull(returnTo)) {
			returnTo = Request.get().getHeader("Referer");
		}
		
		Request.get().getSession().setAttribute("checkoutReturnTo", returnTo);
		
		DeployedInstance instance = instanceService.getObjectByUUID(uuid);
		// attachDeployment and calculateUpgradeDiscount read this attribute in the later purchase
		// requests, so this endpoint must be visited first for an order to be linked to a
		// deployment or discounted.
		Request.get().getSession().setAttribute("userInstance", instance);
		
		if(Objects.nonNull(instance.getCurrentOrder())) {
			throw new UriRedirect("/app/ui/upgrade/" + instance.getCurrentOrder().getUuid());					
		} else {
			throw new UriRedirect("/app/ui/quoteme/" + instance.getProduct().getCode());					
		} 
	}
	
	/**
	 * Only forwards to the quote page for the given product; the declared response type is never
	 * produced.
	 */
	@RequestMapping(value = "/app/api/newQuote", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public QuoteMeResponse generateQuotePrice(
			@RequestParam String product) {

		throw new UriRedirect("/app/ui/quoteme/" + product);		
	}
	
	/**
	 * Builds a quote with a signed price and, for terms whose license term is 0, an alternative
	 * signed renewal price in alt. Any Throwable becomes a failed QuoteMeResponse carrying the
	 * message.
	 */
	@RequestMapping(value = "/app/api/quote", method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public QuoteMeResponse generateQuotePrice(
			@RequestParam String product,
			@RequestParam String edition,
			@RequestParam String term,
			@RequestParam Long quantity,
			@RequestParam String currency,
			@RequestParam String customer,
			@RequestParam String reseller) {

		try {
			
			LicensedProduct p;
			try {
				// The product parameter may be a UUID or a product code; when the UUID lookup
				// raises ObjectNotFoundException, the value is tried as a code.
				p = (LicensedProduct) productService.getObjectByUUID(product);
			} catch (ObjectNotFoundException e) {
				p = productService.getProduct(product, LicensedProduct.class);				
			}
			Edition e = p.getEdition(edition);
			Term t = p.getTerm(term);
			
			Currency c;
			// Here currency is a UUID, not a code as in generatePrice. Precedence runs from
			// explicit currency, to the reseller's billing country, to the customer's billing
			// country, to the default.
			if(StringUtils.isNotBlank(currency)) {
				c = currencyService.getObjectByUUID(currency);
			} else if(StringUtils.isNotBlank(reseller)) {
				c = currencyService.getCurrencyForCountry(customerService.getObjectByUUID(reseller).getAddress(CustomerAddressType.Billing).getCountry());
			} else if(StringUtils.isNotBlank(customer)) {
				c = currencyService.getCurrencyForCountry(customerService.getObjectByUUID(customer).getAddress(CustomerAddressType.Billing).getCountry());
			} else {
				c = currencyService.getDefaultCurrency();
			}
			
			Price price  = new Price();
			price.setProductCode(ProductUtils.createProductCode(p, e, t, quantity));
			price.setQuantity(quantity);
			price.setCurrencyCode(c.getCode());
			price.setPrice(productService.generatePrice(p, e, t, quantity, c));
			price.setSignature(OrderUtils.generateSignature(String.format("%s/%s/%s/%d", p.getCode(), e.getCode(), t.getCode(), quantity), c, price.getPrice().doubleValue()));
			
			QuoteMeResponse response = new QuoteMeResponse(true);
			response.setPrice(price);
			
			// The renewal price is signed over the same product string as the main price but with
			// the renewal amount, so each price carries its own signature.
			if(t.getLicenseTerm()==0) {
				
				Price renewal = new Price();
				renewal.setPrice(productService.generateRenewalPrice(p, e, t, quantity, c));	
				renewal.setProductCode(ProductUtils.createProductCode(p, e, t, quantity));
				renewal.setQuantity(quantity);
				renewal.setCurrencyCode(c.getCode());
				renewal.setSignature(OrderUtils.generateSignature(String.format("%s/%s/%s/%d", p.getCode(), e.getCode(), t.getCode(), quantity), c, renewal.getPrice().doubleValue()));
				response.setAlt(renewal);
			} 
			
			
			
			
			
			
			return response;
		} catch(Throwable e) {
			log.error("Failed to generate price", e);
			return new QuoteMeResponse(false, e.getMessage());
		}
		
	}
	
	/**
	 * Builds an order in QUOTED state from operator-supplied fields, either a new order or one
	 * added to an existing order, then applies reseller, discount, deployment or upgrade links and
	 * an optional support line. It stashes the order and always ends by redirecting to the
	 * checkout review.
	 */
	@RequestMapping(value = "/app/api/setupQuote", method = RequestMethod.POST)
	public void setupQuote(
			HttpServletRequest request,
			@RequestParam String product,
			@RequestParam Long quantity,
			@RequestParam Long users,
			@RequestParam String currency,
			@RequestParam String edition,
			@RequestParam String term,
			@RequestParam Double price,
			@RequestParam(required = false) Double discount,
			@RequestParam(required = false) String upgrade,
			@RequestParam String customer,
			@RequestParam String reseller,
			@RequestParam String support,
			@RequestParam String existingOrder,
			@RequestParam boolean renewal) throws ValidationException, RepositoryException, ObjectException, IOException {

			
			LicensedProduct p = (LicensedProduct) productService.getObjectByUUID(product);
			Edition e = p.getEdition(edition);
			Term t = p.getTerm(term);
			
			Currency c = null;
			
			Customer cust = null;
			Customer resell = null;

			/** Find the customer to bill. The reseller's billing address decides the currency first */
			if(StringUtils.isNotBlank(reseller)) {
				
				// Because c is still null at this point, a reseller with a billing address always
				// decides the address-derived currency.
				resell = customerService.getObjectByUUID(reseller);
				
				if(Objects.isNull(c)) {
					if(resell.hasAddress(CustomerAddressType.Billing)) {
						c = currencyService.getCurrencyForCountry(resell.getAddress(CustomerAddressType.Billing).getCountry());
					}	
				}

				
			} 
			
			if(StringUtils.isNotBlank(customer)) {
				
				cust = customerService.getObjectByUUID(customer);
				
				// The customer's billing country is used only when no reseller currency was found.
				if(Objects.isNull(c)) {
					if(cust.hasAddress(CustomerAddressType.Billing)) {
						c = currencyService.getCurrencyForCountry(cust.getAddress(CustomerAddressType.Billing).getCountry());
					}	
				}
			}

			// A non-blank currency UUID overrides any address-derived currency. The default is
			// used only when nothing else resolved.
			if(StringUtils.isBlank(currency)) {
				if(Objects.isNull(c)) {
					c = currencyService.getDefaultCurrency();
				} 
			} else {
				c = currencyService.getObjectByUUID(currency);
			}
			
			// The purchase code embeds the users count, while quantity is passed separately to the
			// license service and the support line.
			String purchaseCode = ProductUtils.createProductCode(
					p.getCode(), 
					e.getCode(), t.getCode(), users);
			
			Order order;
			
			// With an existing order UUID the license is added to that order and the customer and
			// currency chosen above are not applied. Otherwise a new order is generated, bound to
			// the customer when one was given.
			if(StringUtils.isNotBlank(existingOrder)) {
				order = orderService.getObjectByUUID(existingOrder);
				licenseService.addToOrder(order, p, e, t, purchaseCode, price, renewal, quantity);
			} else {
			
				if(Objects.nonNull(cust)) {
					order = licenseService.generateOrder(purchaseCode, price, cust, OrderState.QUOTED, c, renewal,quantity);
				} else {
					order = licenseService.generateOrder(purchaseCode, price, c, OrderState.QUOTED, renewal, quantity);
				}
			}

			if(Objects.nonNull(resell)) {
				order.setReseller(resell);
			}
			
			if(Objects.nonNull(discount)) {
				order.setDiscount(discount);
			}
			
			// attachDeployment returns true only when the session instance has a current order,
			// which it already appends to supercedes. Only in the other cases is the upgrade
			// parameter consulted.
			if(!attachDeployment(order, price)) {
				
				/** This is a new order, if there is a previous one that it will be superceeding save the uuid */
				if(Objects.nonNull(upgrade)) {
					Order previousOrder = orderService.getObjectByUUID(upgrade);
					// setSupercedes replaces the list with one reference to the previous order,
					// whereas attachDeployment appends.
					order.setSupercedes(new ArrayList<>(Arrays.asList(new UUIDReference(previousOrder))));				
				}	
			}
			
			
			/** Support */
			if(StringUtils.isNotBlank(support)) {
				// Support is priced for one unit over the chosen term and added as a line of the
				// given quantity at that unit price. Its code starts with "SUPPORT/", the prefix
				// setupPurchase looks for.
				SupportProduct s = (SupportProduct) productService.getObjectByUUID(support);
				Long supportPrice = productService.generatePrice(s, t, 1, c);
				orderService.addToOrder(
						order, 
						"SUPPORT/" + s.getCode() + "/" + t.getCode() , 
						s.getName(), 
						s.getDescription(), 
						quantity, 
						supportPrice.doubleValue(), 
						true, 
						t.getSupportTerm());
			}
			
			// The stashed order is what setupSupport later reads with peekStash("orders",
			// Order.class).
			objectService.stashObject(order);
			
			throw new UriRedirect("/app/ui/checkout-review/" + order.getUuid());						

	}
	
	/**
	 * Turns a price signed by generatePrice or generateQuotePrice into a CHECKOUT order. It
	 * verifies the signature, links the session deployment and checks the upgrade discount. It
	 * then stashes the order and redirects to support plan selection, or straight to the review
	 * when the product has no plans or the order already has a support line.
	 */
	@RequestMapping(value = "/app/api/setupPurchase", method = RequestMethod.POST)
	public void setupPurchase(
			HttpServletRequest request,
			@RequestParam String product,
			@RequestParam Long quantity,
			@RequestParam String currencyCode,
			@RequestParam String edition,
			@RequestParam String term,
			@RequestParam Double price,
			@RequestParam String signature) throws ValidationException, RepositoryException, ObjectException, IOException {
			
			Currency currency;
			
			try {
				currency = currencyService.getCurrency(currencyCode);
			} catch (ObjectNotFoundException e) {
				// The fallback currency is then used in the signature check, so the check only
				// passes if the price was signed with that same currency.
				currency = currencyService.getDefaultCurrency();
			}
			
			/** We generate the signature here and confirm it matches */
			String generatedSignature = OrderUtils
				.generateSignature(
						String.format(
								"%s/%s/%s/%d", 
								product, 
								edition, 
								term, 
								quantity), 
							currency, 
							price);
			
			// The signature only matches when the posted product, edition, term, quantity,
			// currency and price reproduce the exact values signed earlier. A mismatch aborts with
			// IllegalStateException before any order is created.
			if(!signature.equals(generatedSignature)) {
				throw new IllegalStateException("Unexpected product signature found in purchase request");
			}
						
			LicensedProduct licensedProduct = productService.getProduct(product, LicensedProduct.class);

			String purchaseCode = ProductUtils.createProductCode(
					product, 
					edition, 
					term, 
					quantity);
			
			// The quantity travels inside purchaseCode; 1 is passed as the final argument and
			// renewal is false.
			Order order = licenseService.generateOrder(purchaseCode, price, currency, OrderState.CHECKOUT, false, 1l);
			
			// The return value is ignored here; setupPurchase does not use an upgrade parameter.
			attachDeployment(order, price);
			
			// A refused upgrade redirects back to the editions page before stashing, so the order
			// is left unstashed.
			if(!calculateUpgradeDiscount(order, price)) {
				throw new UriRedirect("/app/ui/product-editions/" + product + "/" + term);
			}
			
			objectService.stashObject(order);
			
			if(!licensedProduct.getSupportPlans().isEmpty()) {
				
				// See if there is already support on this order
				boolean hasSupport = false;
				// Stops at the first line whose product code starts with "SUPPORT", the prefix
				// used by setupQuote and setupSupport.
				for(OrderLineItem item : order.getItems()) {
					if(item.getProductCode().startsWith("SUPPORT")) {
						hasSupport = true;
						break;
					}
				}
				
				if(hasSupport) {
					throw new UriRedirect("/app/ui/checkout-review/" + order.getUuid());	
				} else {
					throw new UriRedirect("/app/ui/support-plans/" + product + "/" + term);					
				}
				
			} else {
				throw new UriRedirect("/app/ui/checkout-review/" + order.getUuid());				
			}

			
	}
	
	/**
	 * Adds a chosen support plan to the order stashed by setupPurchase or setupQuote, then stashes
	 * it again and redirects to the review. The signed string places the support code where the
	 * edition normally goes.
	 */
	@RequestMapping(value = "/app/api/setupSupport", method = RequestMethod.POST)
	public void setupSupport(
			HttpServletRequest request,
			@RequestParam String product,
			@RequestParam Long quantity,
			@RequestParam String currencyCode,
			@RequestParam String support,
			@RequestParam String term,
			@RequestParam Double price,
			@RequestParam String signature) throws ValidationException, RepositoryException, ObjectException, IOException {
			
				// There is no fallback here: an unknown currency code makes getCurrency throw and
				// the request fails.
				Currency currency = currencyService.getCurrency(currencyCode);
				
				/** We generate the signature here and confirm it matches */
				String generatedSignature = OrderUtils
						.generateSignature(
								String.format(
										"%s/%s/%s/%d", 
										product, 
										support, 
										term, 
										quantity), 
									currency, 
									price);
				
				if(!signature.equals(generatedSignature)) {
					throw new IllegalStateException("Unexpected product signature found in purchase request");
				}
				
				/** Get the tagged order from the stash */
				Order order = objectService.peekStash("orders", Order.class);
				
				SupportProduct supportProduct = productService.getProduct(support, SupportProduct.class);
				LicensedProduct licensedProduct = productService.getProduct(product, LicensedProduct.class);
						                            
				// The support length comes from the licensed product's term of the same code, so
				// term must exist on that product.
				orderService.addToOrder(
						order, 
						"SUPPORT/" + support + "/" + term, 
						supportProduct.getName(), 
						supportProduct.getDescription(), 
						quantity, 
						price, 
						true, 
						licensedProduct.getTerm(term).getSupportTerm());
				
				objectService.stashObject(order);
						                            
				throw new UriRedirect("/app/ui/checkout-review/" + order.getUuid());

			
	}
	
	/**
	 * Applies the upgrade credit of the session deployment's current order to the new order. With
	 * no session instance, or an evaluation instance, it changes nothing and returns true. For
	 * example, a credit of 120 against a price of 100 adds error feedback and returns false, while
	 * a credit of 80 sets the order discount to 80.
	 */
	private boolean calculateUpgradeDiscount(Order order, Double price) {
		DeployedInstance instance = (DeployedInstance) Request.get().getSession().getAttribute("userInstance");

		if(Objects.nonNull(instance)) {
			if(!instance.isEvaluation()) {
				
				Order currentOrder = objectService.objectFromReference(instance.getCurrentOrder(), Order.class);
				Double discount = licenseService.generateUpgradeDiscount(currentOrder);
				if(discount > price) {
					Feedback.error("You cannot downgrade this order at the current time");
					return false;
				} else {
					order.setDiscount(discount);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Links the session deployment to the order by adding its UUID to the references, copying its
	 * customer when set and setting the vendor from its product. It returns true only when the
	 * instance also has a current order, which is appended to supercedes; it returns false when
	 * there is no instance or no current order.
	 */
	private boolean attachDeployment(Order order, Double price) {
		
		DeployedInstance instance = (DeployedInstance) Request.get().getSession().getAttribute("userInstance");
		if(Objects.nonNull(instance)) {
			
			if(log.isInfoEnabled()) {
				log.info("Assosiating deployment {} with order", instance.getUuid());
			}

			order.getReferences().add(instance.getUuid());
			
			if(Objects.nonNull(instance.getCustomer())) {
				order.setCustomer(instance.getCustomer());
			}
			
			order.setVendor(instance.getProduct().getProductVendor());
			
			if(Objects.nonNull(instance.getCurrentOrder())) {
				
				if(log.isInfoEnabled()) {
					log.info("New order will superceed {}", instance.getCurrentOrder().getName());
				}
				
				order.getSupercedes().add(new UUIDReference(instance.getCurrentOrder()));
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Creates a zero-priced CHECKOUT order from the product's free code, with a currency chosen by
	 * caller IP or the default. It optionally links the deployment given by uuid, stashes the
	 * order and redirects to the review.
	 */
	@RequestMapping(value = "/app/api/setupFree/{productCode}", method = { RequestMethod.POST, RequestMethod.GET })
	public void setupFree(
			HttpServletRequest request,
			@PathVariable String productCode,
			@RequestParam(required = false) String uuid,
			@RequestParam(required = false) String returnTo) throws ValidationException, RepositoryException, ObjectException, IOException {
		
			// Clears the session's "customer" wizard state before checkout starts.
			Wizard.clearState("customer", Request.get());
					
			Currency currency;
			
			try {
				IStackLocation loc = ipService.resolveIPAddress(Request.getRemoteAddress());
				currency = currencyService.getCurrencyForCountry(loc.getCountry_code());
			} catch(Throwable e) {
				Log.info("Failed to lookup IP address {}", Request.getRemoteAddress());
				currency = currencyService.getDefaultCurrency();
			}

			// defaultIfEmpty makes both a missing and an empty returnTo fall back to the Referer
			// header.
			request.getSession().setAttribute("checkoutReturnTo", StringUtils.defaultIfEmpty(returnTo, request.getHeader("Referer")));
			
			LicensedProduct product = productService.getProduct(productCode, LicensedProduct.class);
			String purchaseCode = product.getFreeCode();
			
			Order order = licenseService.generateOrder(purchaseCode, 0d, currency, OrderState.CHECKOUT, false, 1l);
			
			order.setCustomerReference("Free License");
	
			// The order is saved before the deployment links are added, and this method does not
			// save it again; the later changes are only stashed.
			orderService.saveOrUpdate(order);
			
			if (Objects.nonNull(uuid)) {
				/** Deployment association */
				DeployedInstance instance = instanceService.getObjectByUUID(uuid);
				if(Objects.nonNull(instance)) {
					
					if(log.isInfoEnabled()) {
						log.info("Assosiating deployment {} with order", instance.getUuid());
					}
		
					order.getReferences().add(instance.getUuid());
					
					if(Objects.nonNull(instance.getCurrentOrder())) {
						
						if(log.isInfoEnabled()) {
							log.info("New order will superceed {}", instance.getCurrentOrder().getName());
						}
						
						order.getSupercedes().add(new UUIDReference(instance.getCurrentOrder()));
					}
				}
			}
	
			objectService.stashObject(order);
			
			throw new UriRedirect("/app/ui/checkout-review/" + order.getUuid());					
			
	}

	/**
	 * Creates a zero-priced CHECKOUT evaluation order and registers a check on the customer wizard
	 * that refuses an evaluation when any account sharing the user's email holds a license whose
	 * purchase code equals this product code.
	 */
	@RequestMapping(value = "/app/api/setupEval/{productCode}", method = RequestMethod.GET)
	public void setupEval(
			HttpServletRequest request,
			@PathVariable String productCode) throws ValidationException, RepositoryException, ObjectException, IOException {
			
			Wizard.clearState("customer", Request.get());

			// The wizard state is fetched after the old state is cleared, so the completion
			// callback attaches to the new state.
			CustomerWizard customerWizard = ApplicationServiceImpl.getInstance().getBean(CustomerWizard.class);
			WizardState newState = customerWizard.getState(Request.get());
					
			Currency currency;
			
			try {
				IStackLocation loc = ipService.resolveIPAddress(Request.getRemoteAddress());
				currency = currencyService.getCurrencyForCountry(loc.getCountry_code());
			} catch(Throwable e) {
				Log.info("Failed to lookup IP address {}", Request.getRemoteAddress());
				currency = currencyService.getDefaultCurrency();
			}

			request.getSession().setAttribute("checkoutReturnTo", request.getHeader("Referer"));
			
			LicensedProduct product = productService.getProduct(productCode, LicensedProduct.class);
			String purchaseCode = product.getEvaluationCode();
			
			Order order = licenseService.generateOrder(purchaseCode, 0d, currency, OrderState.CHECKOUT, false, 1l);
			
			order.setCustomerReference("Evaluation License");
		
			orderService.saveOrUpdate(order);
			
			// The check runs inside the onComplete callback with the wizard's CRMUser, not during
			// this request, so the order is saved and stashed regardless.
			newState.onComplete((state) -> {

				CRMUser user = state.getObject(CRMUser.class);
				Collection<CRMUser> users = userDatabase.usersWithEmail(user.getEmail());
				
				for(CRMUser u : users) {
					
					// Searches every account with the same email, so the same person under
					// different customer records is still found.
					licenseDatabase.list(
							License.class, 
							SearchField.eq("customer.uuid", u.getCustomer().getUuid())
					).forEach((lic) -> {
						
						/** An existing license with the same purchase code means this user has already evaluated */
						if(lic.getPurchaseCode().equals(productCode)) {
							// The message names only the part of the email after the "@" sign.
							throw new IllegalStateException(
									String.format(
											"User from domain %s already evaluated. Please contact support for an extended evaluation key.", 
											StringUtils.substringAfter(user.getEmail(), "@")));	
						}
					});	
				}
				
			});

			objectService.stashObject(order);
			
			throw new UriRedirect("/app/ui/checkout-review/" + order.getUuid());					
			
	}
	
	/**
	 * Collects the product groups for which the current CRM user's customer holds licenses, plus
	 * those whose resourceKey is "freeProducts", and serves them as a paged, name-filtered table.
	 * Any failure, including a non-CRM user, is rethrown wrapped in IllegalStateException.
	 */
	@RequestMapping(value= { "/app/api/customerProducts" }, method = { RequestMethod.POST, RequestMethod.GET }, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public BootstrapTableResult<UUIDReference> referenceProducts(
			HttpServletRequest request,
			@RequestParam(required = false, defaultValue = "") String sort, 
			@RequestParam(required = false, defaultValue = "asc") String order, 
			@RequestParam(required = false, defaultValue = "0") int offset, 
			@RequestParam(required = false, defaultValue = "100") int limit) throws RepositoryException, UnknownEntityException, ObjectException {
		
		try {
			ObjectTemplate template = templateService.get("productGroup");
			
			final Set<ProductGroup> customerProducts = new HashSet<>();
			
			if(!(getCurrentUser() instanceof CRMUser)) {
				throw new ObjectException("productGroup", "error.notCustomerAccount");
			}
			
			// Each license's purchase code is reduced to its product code by
			// ProductUtils.getProduct and resolved as a LicensedProduct.
			for(License license : licenseService.getLicensesForCustomer(((CRMUser) getCurrentUser()).getCustomer())) {
				customerProducts.add(
					productService.getProduct(
							ProductUtils.getProduct(license.getPurchaseCode()), 
							LicensedProduct.class)
				);
			}
			
			productService.allObjects(SearchField.eq("resourceKey", "freeProducts")).forEach(customerProducts::add);
			
			return processDataReferencesRequest(request, template, new BootstrapTablePageProcessor() {

				@Override
				public Collection<?> getPage(String searchColumn, String searchPattern, int start, int length, String sortBy)
						throws UnauthorizedException, AccessDeniedException {
					// The query runs in system context, and the finally block clears the context
					// again even if it throws.
					setupSystemContext();
					try {
						
						// Paging and sorting come from the enclosing method's offset, limit, sort
						// and order. order is upper-cased to match the SortOrder names, so "asc"
						// becomes ASC.
						return objectService.tableObjects(
								"productGroup", 
								offset, 
								limit, 
								sort, 
								SortOrder.valueOf(order.toUpperCase()),
								SearchField.like("name", searchPattern),
								SearchField.in("uuid", ObjectUtils.entityToUUIDCollection(customerProducts))
						);
					} finally {
						clearUserContext();
					}
			
				}

				@Override
				public Long getTotalCount(String searchColumn, String searchPattern) throws UnauthorizedException, AccessDeniedException {
					setupSystemContext();
					try {
						
						// Uses the same two filters as getPage so the total agrees with the pages
						// returned.
						return objectService.countObjects(
								"productGroup",
								SearchField.like("name", searchPattern),
								SearchField.in("uuid", ObjectUtils.entityToUUIDCollection(customerProducts))
					);
					} finally {
						clearUserContext();
					}
			
				}
			});
		} catch(Throwable e) {
			if(log.isErrorEnabled()) {
				log.error("GET api/customerProducts", e);	
			}
			
			// The original exception is kept as the cause so the logged stack trace and the
			// rethrown error stay linked.
			throw new IllegalStateException(e.getMessage(), e);
		}

	}
	
}
