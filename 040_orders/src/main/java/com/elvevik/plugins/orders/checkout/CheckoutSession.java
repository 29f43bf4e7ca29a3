/*
 * Builds a Stripe Checkout session for an order and redirects the browser to it. generateContent
 * loads the order by the path uuid and completes zero-total orders at once. Otherwise it makes
 * sure the charging customer has a Stripe customer id, creates a Stripe product and price for each
 * line item, adds an optional one-off discount coupon, registers a background job that polls for
 * completion, and creates the session, whose success URL points to that job's processing page.
 * Every path through generateContent ends in a thrown UriRedirect or exception, so nothing is
 * added after the superclass content.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.ProcessingService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderLineItem;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.stripe.StripeAccount;
import com.elvevik.utils.Utils;
import com.stripe.exception.StripeException;
import com.stripe.model.Coupon;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.checkout.Session;
import com.stripe.net.RequestOptions;
import com.stripe.param.CouponCreateParams;
import com.stripe.param.CouponUpdateParams;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.PriceCreateParams;
import com.stripe.param.ProductCreateParams;
import com.stripe.param.checkout.SessionCreateParams;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "checkout-session/{uuid}")
@PageDependencies(extensions = { "bootstrap", "fontawesome" })
@PageProcessors(extensions = { "i18n" })
public class CheckoutSession extends VendorPage {

	// Order UUID that generateContent looks up; the page path carries a matching {uuid} segment.
	String uuid;
	
	// Session attribute name holding a URL to send the user to after checkout; when it is blank,
	// the order's checkout-success page is used instead.
	public static final String RETURN_TO =  "checkoutReturnTo";
	
	@Autowired
	private OrderService orderService;

	@Autowired
	private CacheService cacheService; 
	
	@Autowired
	private ProcessingService processingService; 
	
	@Autowired
	private TenantAwareObjectDatabase<StripeAccount> stripeAccounts;  
	
	@Autowired
	private ObjectService objectService; 
	
	public String getUri() {
		return "checkout-session";
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);
		
		try {
			Order order = orderService.getObjectByUUID(uuid);
			
			// A completed order is rejected before any Stripe call, so no new Stripe objects are
			// created for it.
			if(orderService.isComplete(order)) {
				throw new IllegalStateException(
						"This order has already been completed!"
				);
			}
			
			// Zero-total orders skip Stripe entirely: the order is completed as "No Charge" and
			// the user is redirected straight away.
			if(order.getTotal().doubleValue()==0) {
				
				orderService.completeOrder(order, "No Charge", Collections.emptyList(), false, true, false, true);
				
				String returnTo = (String) Request.get().getSession().getAttribute(RETURN_TO);
				if(StringUtils.isBlank(returnTo)) {
					throw new UriRedirect(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/checkout-success/" + order.getUuid());
				} else {
					throw new UriRedirect(returnTo);
				}
			}

			// Every Stripe call below uses the vendor's secret key, so products, prices, customers
			// and coupons are created in that vendor's Stripe account.
			RequestOptions options = RequestOptions.builder().setApiKey(order.getVendor().getStripePrivateKey()).build();
			
			// The same metadata goes onto the session and, in subscription mode, onto the
			// subscription, so either can be traced back to the order.
			Map<String,String> metadata = new HashMap<>();
			metadata.put("orderUUID", uuid);
			metadata.put("orderReference", order.getOrderReference());
			metadata.put("customer", order.getCustomer().getName());
			if(order.isResellerOrder()) {
				metadata.put("reseller", order.getReseller().getName());
			}
			// The UUIDs of superseded orders are joined with commas; for example, two references
			// give "uuidA,uuidB".
			if(order.getSupercedes().size() > 0) {
				StringBuffer b = new StringBuffer();
				for(UUIDReference prev : order.getSupercedes()) {
					if(b.length() > 0) {
						b.append(",");
					}
					b.append(prev.getUuid());
				}
				metadata.put("previousOrder", b.toString());
			}
			
			SessionCreateParams.Builder params = SessionCreateParams.builder();
			params.putAllMetadata(metadata);
			params.setClientReferenceId(order.getUuid());
			// This call may throw a redirect to the customer wizard instead of returning, when the
			// charging customer has no billing address.
			params.setCustomer(getOrCreateCustomer(order, options));
			params.setCurrency(order.getCurrency().getCode());
			// Automatic tax is on and every price is created tax-exclusive, so tax is added on top
			// of the unit amounts.
			params.setAutomaticTax(SessionCreateParams.AutomaticTax.builder().setEnabled(true).build());
			

			List<String> prices = new ArrayList<>();
			boolean containsSubscription = false;
			
			for(OrderLineItem item : order.getItems()) {
				Price price;
				
				// An item is billed as recurring only when the order has no effective date, is
				// neither a reseller order nor superseded, the item is a subscription, and its
				// interval is at most 12 months. Everything else becomes a one-time price, and a
				// single recurring item switches the whole session to subscription mode.
				if(Objects.isNull(order.getEffectiveDate()) && !order.isResellerOrder() && item.getSubscription() && !order.isSuperceeded() && item.getIntervalMonths() <= 12) {
					containsSubscription = true;
					// An interval of 12 months maps to a yearly interval with count 1. Any other
					// value up to 12 maps to that many months; for example, 3 gives billing every
					// 3 months.
					switch(item.getIntervalMonths()) {
					case 12:
						price = Price.create(
								builtRepeatItem(item, options, order.getCurrency(), PriceCreateParams.Recurring.Interval.YEAR, 1l, order.getChargingCustomer()), 
								options
						);
						break;
					default:
						price = Price.create(
								builtRepeatItem(item, options, order.getCurrency(), PriceCreateParams.Recurring.Interval.MONTH, item.getIntervalMonths(), order.getChargingCustomer()), 
								options
						);
						break;
					}
				} else {			
					price = Price.create(
							buildOnetimeItem(item, options, order.getCurrency(), order.getChargingCustomer()), 
							options
					);
				}
				
				// Each item gets a fresh product and price, referenced by id together with the
				// item's quantity.
				params.addLineItem(
						SessionCreateParams
							.LineItem
							.builder()
							.setPrice(
									price.getId()
							)
							.setQuantity(item.getQuantity())
							.build()
				);
				
				prices.add(price.getId());
			}

			if(containsSubscription) {
				params.setMode(SessionCreateParams.Mode.SUBSCRIPTION );

				// A billing cycle anchor is set only for an effective date later than tomorrow;
				// otherwise Stripe's default anchor applies.
				if(Objects.nonNull(order.getEffectiveDate()) && order.getEffectiveDate().after(Utils.tomorrow())) {
					params.setSubscriptionData(
							SessionCreateParams.SubscriptionData.builder()
							.setBillingCycleAnchor(generateStartDate(order))
							.setDescription(
									order.getChargingCustomer().getName() + " " + order.getCustomerReference()
							).putAllMetadata(metadata)
							.build()
					);
				} else {
					params.setSubscriptionData(
							SessionCreateParams.SubscriptionData.builder()
							.setDescription(
									order.getChargingCustomer().getName() + " " + order.getCustomerReference()
							).putAllMetadata(metadata)
							.build()
					);
				}
			} else {
				// Payment mode carries the description and uses the first item's product name as
				// the statement descriptor, so the order needs at least one item here.
				params.setPaymentIntentData(
						SessionCreateParams.PaymentIntentData.builder()
						.setDescription(
								order.getChargingCustomer().getName() + " " + order.getCustomerReference()
						).setStatementDescriptor(order.getItems().iterator().next().getProductName())
						.build()
				);
				params.setMode(SessionCreateParams.Mode.PAYMENT );
			}
			
			// The order discount becomes a single-use, once-only amount-off coupon in minor units
			// (for example, 12.50 off gives 1250). It is then renamed and attached to the session.
			if(order.getDiscount()> 0 ) {

				CouponCreateParams couponParams = 
						CouponCreateParams.builder()
							.setDuration(CouponCreateParams.Duration.ONCE)
							.setMaxRedemptions(1l).setCurrency(order.getCurrency().getCode())
							.setAmountOff(createStripeAmount(order.getDiscount()))
							.build();
				
				Coupon coupon = Coupon.create(couponParams, options);
				coupon = coupon.update(CouponUpdateParams.builder()
						.setName("Upgrade Discount").build(), options);

				params.addDiscount(SessionCreateParams.Discount.builder()
						.setCoupon(coupon.getId()).build()
				);
			}
			
			// Cancelling in Stripe returns the user to the order's review page.
			params.setCancelUrl(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/checkout-review/" + order.getUuid());
			
			String returnTo = (String) Request.get().getSession().getAttribute(RETURN_TO);
			if(StringUtils.isBlank(returnTo)) {
				returnTo = Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/checkout-success/" + order.getUuid();
			}
			
			// This local uuid is the processing job's id, not the order's; it shadows the field
			// and feeds the success URL below.
			String uuid = processingService.setupJob(
					"orders", 
					"checkoutSession.title", 
					"checkoutSession.message", 
					"checkoutSession.success", 
					"checkoutSession.error",
					returnTo,
					() -> {
						// Poll for order completion, up to 6 attempts 5 seconds apart
						for(int i=0;i<6;i++) {
							
							if(orderService.checkComplete(order)) {
								return;
							}
							
							try {
								Thread.sleep(5000l);
							} catch (InterruptedException e) {
							}
						}
						
						// Reaching this line means checkComplete never returned true, so the job
						// ends through its error outcome.
						throw new IllegalStateException("The request timed out!");
					}
			);
			
			// After payment, Stripe sends the user to the processing page for the job, which was
			// set up with returnTo as its destination.
			params.setSuccessUrl(
				Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + uuid
			);
			
			Session session = Session.create(params.build(), options);
			
			// The created session is stored in the stripeSessions cache, keyed by its session id.
			cacheService
				.getCacheOrCreate(
						"stripeSessions", 
						String.class, 
						Session.class
				)
				.put(session.getId(), session);
			
			throw new UriRedirect(session.getUrl());
			
		} catch (StripeException e) {
			// Stripe failures anywhere in the flow surface as IllegalStateException carrying
			// Stripe's message.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	// Converts the effective date, or today when it is null, from milliseconds to Unix seconds;
	// for example, 1,700,000,000,000 ms gives 1,700,000,000.
	private Long generateStartDate(Order order) {
		if(Objects.nonNull(order.getEffectiveDate())) {
			return order.getEffectiveDate().getTime() / 1000l;
		}
		
		return Utils.today().getTime() / 1000l;
	}

	// Creates a Stripe product named after the item, then returns parameters for a tax-exclusive
	// recurring price on that product; the caller creates the price itself. Checked Stripe errors
	// become IllegalStateException.
	private PriceCreateParams builtRepeatItem(OrderLineItem item, RequestOptions options, Currency currency, PriceCreateParams.Recurring.Interval interval, long intervalCount, Customer customer) {
		try {

			ProductCreateParams productCreateParams =
					  ProductCreateParams.builder()
					    .setName(item.getProductName())
					    .setDescription(item.getDescription())
					    .build();

			Product product = Product.create(productCreateParams, options);
			
			return PriceCreateParams
					.builder()
					.setProduct(product.getId())
					.setTaxBehavior(PriceCreateParams.TaxBehavior.EXCLUSIVE)
					.setRecurring(
							PriceCreateParams
								.Recurring
								.builder()
								.setIntervalCount(intervalCount)
								.setInterval(interval)
								.build()
					).setUnitAmount(
							createStripeAmount(generateUnitPrice(customer, item.getPrice()))
					).setCurrency(
							currency.getCode()
					).build();
		} catch (StripeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}	
	}

	// Applies the customer's percentage discount: price 80 with discount 25 gives 80 - (0.8 × 25)
	// = 60. A zero or negative discount leaves the price unchanged.
	private Double generateUnitPrice(Customer customer, Double price) {
		if(customer.getDiscount() > 0) {
			return price - ((price/100d) * customer.getDiscount());
		}
		return price;
	}

	// Works like builtRepeatItem but without a recurring block, so the price is charged once.
	private PriceCreateParams buildOnetimeItem(OrderLineItem item, RequestOptions options, Currency currency, Customer customer) {
		try {
			ProductCreateParams productCreateParams =
					  ProductCreateParams.builder()
					    .setName(item.getProductName())
					    .setDescription(item.getDescription())
					    .build();

			Product product = Product.create(productCreateParams, options);
			
			return PriceCreateParams.builder()
						.setProduct(product.getId()).setTaxBehavior(PriceCreateParams.TaxBehavior.EXCLUSIVE)
						.setUnitAmount(
								createStripeAmount(generateUnitPrice(customer, item.getPrice()))
						).setCurrency(
								currency.getCode()
						).build();
			
		} catch (StripeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}	
	}

	// Returns the Stripe customer id for the order's charging customer in the vendor's account. It
	// reuses a stored mapping while Stripe still knows the id; otherwise it creates a new Stripe
	// customer and saves the mapping.
	private String getOrCreateCustomer(Order order, RequestOptions options) throws ValidationException, RepositoryException, ObjectException, IOException {
		try {
			// Without a billing address, the order is stashed and the user is sent to the customer
			// wizard, which reads a stashed order to prefill and save the customer.
			if(!order.getChargingCustomer().hasAddress(CustomerAddressType.Billing)) {
				objectService.stashObject(objectService.toAbstractObject(order));
				throw new UriRedirect("/app/ui/wizards/customer");
			}
			
			try {
				StripeAccount acct = stripeAccounts.get(
					StripeAccount.class, 
					SearchField.eq("vendor.uuid", order.getVendor().getUuid()),
					SearchField.eq("customer.uuid", order.getChargingCustomer().getUuid())
				);
	
				// Retrieving the customer confirms the stored id still exists in Stripe. Any
				// failure here or in the lookup above falls to the catch, which creates a new
				// customer.
				com.stripe.model.Customer.retrieve(acct.getStripeId(), options);
				return acct.getStripeId();
			} catch(Throwable e) {
				// The billing address's third line is sent as the city, and null parts become
				// empty strings.
				com.stripe.model.Customer c = com.stripe.model.Customer.create(
						CustomerCreateParams
							.builder()
							.setName(order.getChargingCustomer().getName())
							.setAddress(
								CustomerCreateParams
									.Address
									.builder()
									.setLine1(
										StringUtils.defaultString(order.getChargingCustomer().getAddress(CustomerAddressType.Billing).getLine1())
									).setLine2(
										StringUtils.defaultString(order.getChargingCustomer().getAddress(CustomerAddressType.Billing).getLine2())
									).setCity(
										StringUtils.defaultString(order.getChargingCustomer().getAddress(CustomerAddressType.Billing).getLine3())
									).setPostalCode(
										StringUtils.defaultString(order.getChargingCustomer().getAddress(CustomerAddressType.Billing).getZip())
									).setCountry(
										StringUtils.defaultString(order.getChargingCustomer().getAddress(CustomerAddressType.Billing).getCountry())
									).build()
							).build(),
						options
				);
				
				StripeAccount acct = new StripeAccount();
				acct.setVendor(order.getVendor());
				acct.setCustomer(order.getChargingCustomer());
				acct.setStripeId(c.getId());
				
				// The vendor and customer pair is stored so that later checkouts can reuse this
				// Stripe id.
				stripeAccounts.saveOrUpdate(acct);
				return c.getId();
			}
		} catch (StripeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	// Converts a decimal amount to minor units, truncating toward zero; for example, 19.999
	// becomes 1999.9 and then 1999.
	private Long createStripeAmount(Double price) {
		return BigDecimal.valueOf(price).movePointRight(2).setScale(0, RoundingMode.DOWN).longValue();
	}

}
