/*
 * Handles Stripe checkout and webhooks for tenant subscriptions. createSession reads the requested
 * plan and quantity from the current request and refuses if the tenant already has an active
 * Stripe subscription. It then makes sure a Stripe customer exists for the tenant and builds a
 * subscription-mode Checkout session with one line item per configured price. webhook deserialises
 * incoming events and forwards subscription and invoice events to ActiveSubscriptionService. Both
 * paths rely on StripeConfiguration, checkout also sets the static Stripe.apiKey, and price
 * lookups are shared through a named cache.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.ErrorPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.stripe.CheckoutProvider;
import com.elvevik.plugins.subscriptions.ui.MySubscription;
import com.elvevik.utils.Utils;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Event;
import com.stripe.model.EventDataObjectDeserializer;
import com.stripe.model.Price;
import com.stripe.model.StripeObject;
import com.stripe.model.Subscription;
import com.stripe.model.checkout.Session;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.checkout.SessionCreateParams;
import com.stripe.param.checkout.SessionCreateParams.AutomaticTax;
import com.stripe.param.checkout.SessionCreateParams.CustomerUpdate;
import com.stripe.param.checkout.SessionCreateParams.CustomerUpdate.Address;
import com.stripe.param.checkout.SessionCreateParams.CustomerUpdate.Name;
import com.stripe.param.checkout.SessionCreateParams.CustomerUpdate.Shipping;
import com.stripe.param.checkout.SessionCreateParams.LineItem;
import com.stripe.param.checkout.SessionCreateParams.Mode;
import com.stripe.param.checkout.SessionCreateParams.SubscriptionData;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class StripeSubscriptionProvider implements CheckoutProvider {

	public static final String NAME = "subscriptions";
	
	private static Logger log = LoggerFactory.getLogger(StripeSubscriptionProvider.class);
	
	@Autowired
	private ActiveSubscriptionService subscriptionService; 
	
	@Autowired
	private SystemOnlyObjectDatabase<ProductSubscription> productDatabase;
	
	@Autowired
	private SystemSingletonObjectDatabase<StripeConfiguration> stripeConfig;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private CacheService cacheService; 
	
	@Autowired
	private PageCache pageCache; 
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Session createSession() {
		
		try {
			
			// A missing quantity falls back to 0 via Utils.getLongOrDefault. It is only sent to
			// Stripe when quantity is enabled in the configuration.
			Long quantity = Utils.getLongOrDefault(Request.get().getParameter("quantity"), 0l);
			String productSubscription = Request.get().getParameter("productSubscription");
			
			var config = stripeConfig.getObject(StripeConfiguration.class);
			ProductSubscription product = productDatabase.get(productSubscription,  ProductSubscription.class);
			
			ActiveSubscription subs = subscriptionService.getActiveSubscription();
			// A tenant whose ActiveSubscription has a Stripe id and is still active is sent back
			// to MySubscription with an error message. The redirect is thrown as an exception, so
			// no Stripe customer or session is created.
			if(StringUtils.isNotBlank(subs.getStripeId()) && subscriptionService.isActive(subs)) {
				Feedback.error(StripeConfiguration.RESOURCE_KEY, "stripe.checkout.activeSubscription");
				throw new PageRedirect(pageCache.resolvePage(MySubscription.class));
			}
			
			// Stripe.apiKey is a process-wide static, so it must be set before
			// createOrGetCustomer, Price.retrieve and Session.create below, which all authenticate
			// with it.
			Stripe.apiKey = stripeConfig.getObject(StripeConfiguration.class).getPrivateKey();			
	
			String customerId = createOrGetCustomer();
			
			// The tenant UUID as client reference ties the completed checkout to the tenant. AUTO
			// customer updates let Checkout save the buyer's entered name, shipping and address
			// onto the existing customer. Stripe replaces {CHECKOUT_SESSION_ID} in the success and
			// cancel URLs with the session id.
			SessionCreateParams.Builder params = SessionCreateParams.builder()
					.setMode(Mode.SUBSCRIPTION)
					.setClientReferenceId(tenantService.getCurrentTenant().getUuid())
					.setCustomer(customerId)
					.setCustomerUpdate(CustomerUpdate.builder()
							.setName(Name.AUTO)
							.setShipping(Shipping.AUTO)
							.setAddress(Address.AUTO)
							.build())
					.setAutomaticTax(AutomaticTax.builder().setEnabled(true).build())
					.setSuccessUrl(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/stripe/subscriptions/success/{CHECKOUT_SESSION_ID}")
				    .setCancelUrl(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/stripe/subscriptions/cancel/{CHECKOUT_SESSION_ID}");
	
			// Shared cache of retrieved Price objects keyed by price id. A cached Price is reused
			// without calling Stripe, so its usage type reflects the moment it was first fetched.
			Map<String,Price> priceCache = cacheService.getCacheOrCreate("priceCache", String.class, Price.class);
			
			// Stripe copies subscription metadata onto the subscription it creates, so later
			// subscription events carry the plan's UUID.
			params.setSubscriptionData(
					SubscriptionData.builder().putMetadata("productSubscription", product.getUuid()).build());
			
			// Metered prices go to the end of the list, licensed prices to the front
			List<LineItem> ordered = new ArrayList<>();
			// Licensed items are inserted at index 0, so they end up in reverse order of
			// stripePriceIds, while metered items keep their order. For example, ids [A licensed,
			// B metered, C licensed] give [C, A, B].
			for(String priceId : product.getStripePriceIds()) {
				
				Price price = priceCache.get(priceId);
				if(Objects.isNull(price)) {
					price = Price.retrieve(priceId);
					priceCache.put(priceId, price);
				}
				
				if(price.getRecurring().getUsageType().equals("metered")) {
					// Metered items get no quantity, since their usage is reported separately
					// rather than fixed at checkout.
					ordered.add(ordered.size(), SessionCreateParams.LineItem.builder()
							.setPrice(priceId)
							.build());
				} else {
					if(!config.isEnableQuantity()) {
						ordered.add(0, SessionCreateParams.LineItem.builder()
								.setPrice(priceId)
								.setQuantity(1l)
								.build());
					} else {
						ordered.add(0, SessionCreateParams.LineItem.builder()
								.setPrice(priceId)
								.setQuantity(quantity)
								.build());	
					}
				}
			}
			params.addAllLineItem(ordered);
			return Session.create(params.build());
		} catch (StripeException | FileNotFoundException e) {
			// Either checked failure becomes a redirect to an error page that leads back to
			// MySubscription.
			throw new PageRedirect(new ErrorPage(e, pageCache.getPage(MySubscription.class)));
		}
			
	}
	
	/**
	 * Creates the tenant's Stripe customer on first checkout, tagged with the tenant's UUID, name
	 * and domain. It stores the customer id on the ActiveSubscription so later checkouts reuse it.
	 * Must run after Stripe.apiKey is set.
	 */
	private String createOrGetCustomer() throws StripeException {
		ActiveSubscription subs = subscriptionService.getActiveSubscription();
		if(StringUtils.isBlank(subs.getCustomerId())) {
			Map<String, String> meta = new HashMap<>();
			meta.put("tenantUUID", tenantService.getCurrentTenant().getUuid());
			meta.put("tenantName", tenantService.getCurrentTenant().getName());
			meta.put("tenantDomain", tenantService.getCurrentTenant().getDomain());
			CustomerCreateParams params = 
					CustomerCreateParams.builder()
					.putAllMetadata(meta)
					.setName(tenantService.getCurrentTenant().getName())
					.build();
			Customer customer = Customer.create(params);
			subs.setCustomerId(customer.getId());
			subscriptionService.saveObject(subs);
		}
		return subs.getCustomerId();
	}
	
	@Override
	public Class<? extends Page> getControllingPage() {
		return MySubscription.class;
	}

	@Override
	public String getSignatureSecret() {
		// Reads the configuration on every call, so a changed secret applies to the next call.
		return stripeConfig.getObject(StripeConfiguration.class).getSignatureSecret();
	}

	@Override
	public void webhook(Event event) {
		
		StripeObject stripeObject = null;
		try {
			EventDataObjectDeserializer dataObjectDeserializer = event.getDataObjectDeserializer();
		    // The object is absent when the event's API version cannot be mapped onto the
		    // library's model classes. The event is then logged and rejected with an
		    // IllegalStateException.
		    if(dataObjectDeserializer.getObject().isPresent()) {
		      stripeObject = dataObjectDeserializer.getObject().get();
		    } else {
		      log.info("Cannot deserialize Stripe event object event={} api={}",event.getApiVersion(), "2022-11-15");
		      throw new IllegalStateException("Cannot deserialise event");
		    }

		    Subscription subscription = null;
		    
		    // Event types with an empty branch are accepted and ignored. Unknown types only log a
		    // warning, so neither fails the webhook.
		    switch (event.getType()) {
			    case "customer.subscription.created":
	
			    	subscription = (Subscription) stripeObject;
			    	subscriptionService.startSubscription(subscription);
			    	break;
			    	
			    case "customer.subscription.trial_will_end":
			    	
			    	break;
			    	
			    case "customer.subscription.deleted":
			    	
			    	subscription = (Subscription) stripeObject;
			    	subscriptionService.deleteSubscription(subscription);
			    	break;
			    	
			    case "customer.subscription.updated":
			    
			    	subscription = (Subscription) stripeObject;
			    	subscriptionService.updateSubscription(subscription);
			    	break;
			    	
			    case "invoice.created":
			    	
			    	break;
			    	
			    case "invoice.finalized":
			    	
			    	break;
			    	
			    case "invoice.finalization_failed":
	
			    	subscription = (Subscription) stripeObject;
			    	subscriptionService.notifyInvoiceFailure(subscription);
			    	break;
			    	
			    case "invoice.upcoming":
			    	
			    	break;
			    	
			    case "invoice.paid":
			    	
			    	break;
			    	
			    case "invoice.payment_failed":
			    	
			    	subscription = (Subscription) stripeObject;
			    	subscriptionService.notifyPaymentRequired(subscription);
			    	break;
			    	
			    case "invoice.updated":
			    		
			    	break;

			    case "invoice.payment_action_required":
			    	
			    	subscription = (Subscription) stripeObject;
			    	subscriptionService.notifyPaymentRequired(subscription);
			    	break;
			    	
			    default:
			    	log.warn("Unhandled led event type: " + event.getType());
			      break;
		    }

		} catch (StripeException e) {
			// Stripe errors are rethrown unchecked with the original as cause, so the webhook call
			// fails.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

}
