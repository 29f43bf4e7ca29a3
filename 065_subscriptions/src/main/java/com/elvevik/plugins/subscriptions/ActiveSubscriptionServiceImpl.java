/*
 * Keeps one ActiveSubscription per tenant, both in the database and in a map keyed by tenant uuid,
 * and creates a trial record on the first lookup for a tenant that has none. Stripe events arrive
 * through the start, update, expire and delete methods. Each finds the record by Stripe customer
 * id, adjusts expiry, product, quantity and stripeId according to the subscription status, saves
 * the record, refreshes the cache and may email the tenant owner. The record's product decides
 * which features a non-system tenant gets. At startup a policy resolver is installed that forces a
 * default login policy on tenants lacking the authentication policies feature.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.app.ApplicationService;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationModule;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.UserLoginAuthenticationPolicy;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SystemOnlyObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.plugins.features.TenantFeatureEnablement;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.ITokenResolver;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.stripe.model.UsageRecord;
import com.stripe.net.RequestOptions;
import com.stripe.param.UsageRecordCreateOnSubscriptionItemParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActiveSubscriptionServiceImpl implements ActiveSubscriptionService, TenantFeatureEnablement, TenantAware, StartupAware {
	
	/**
	 * Custom permission registered during every tenant initialisation; MySubscriptionMenu requires
	 * it.
	 */
	public static final String MANAGE_SUBSCRIPTION ="manage.subscription";
	
	/**
	 * Ids of message templates that sendSubscriptionEmail passes to MessageService for the tenant
	 * owner.
	 */
	public static final String MESSAGE_TRIAL_ENDING = "fabf963f-4477-4c4e-a322-9fc009035011";
	public static final String MESSAGE_TRIAL_ENDED = "aa16856e-ce9a-499d-9abd-6c65f809c350";
	public static final String MESSAGE_PAYMENT_FAILED = "15009290-6298-417e-aaa4-79aaca2628c9";
	public static final String MESSAGE_INVOICE_FAILED = "2094b2d5-b3c3-40bb-be11-35a2cc2ad6b5";
	public static final String MESSAGE_SUBSCRIPTION_STARTED = "268b02d1-99e8-4a50-9c0c-c57ffbec4cfd";
	public static final String MESSAGE_SUBSCRIPTION_CANCELLED = "b4f2c50c-bcea-40f1-9203-b845d8fde826";
	public static final String MESSAGE_SUBSCRIPTION_SUSPENDED = "cc30b1df-7ed3-4be6-a90a-5579856663fc";

	static Logger log = LoggerFactory.getLogger(ActiveSubscriptionServiceImpl.class);
	
	@Autowired
	private SystemOnlyObjectDatabase<ActiveSubscription> subscriptionDatabase;
	
	@Autowired
	private SystemOnlyObjectDatabase<ProductSubscription> productDatabase;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private SystemSingletonObjectDatabase<StripeConfiguration> stripeConfig;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private ApplicationService applicationService;

	@Autowired
	private AuthenticationPolicyService policyService;
	
	@Autowired
	private TenantAwareObjectDatabase<AuthenticationModule> moduleDatabase;
	
	@Autowired
	private FeatureEnablementService featureService;
	
	private ActiveSubscriptionProcessor processor;
	
	/**
	 * Keyed by tenant uuid. Every path here that saves a record puts it back, so later reads see
	 * the change; entries are removed only in deleteTenant.
	 */
	Map<String,ActiveSubscription> cachedSubscriptions = new HashMap<>();
	
	@Override
	public Set<String> getEnabledFeatures() {
		// The system tenant gets the features of the installation's licensed edition. Other tenants
		// get only their product's features, and the first call creates their record.
		if(tenantService.isSystemTenant()) {
			// Maps each licensed feature in the installation's edition group to its value string.
			return featureService.getFeaturesByGroup(featureService.edition()).stream().map(LicensedFeature::value).collect(Collectors.toSet());
		}
		// Reads the current tenant's record, creating it if needed; its product's feature keys
		// become the enabled set.
		return getActiveSubscription().getSelectedSubscription().getFeatureKeys();
	}
	
	@Override
	public ActiveSubscription getActiveSubscription() {
		// The cache is checked first. On a miss the tenant overload loads or creates the record
		// and caches it, and the same key is then written again here.
		ActiveSubscription subs = cachedSubscriptions.get(tenantService.getCurrentTenant().getUuid());
		if(Objects.isNull(subs)) {
			subs = getActiveSubscription(tenantService.getCurrentTenant());
			cachedSubscriptions.put(tenantService.getCurrentTenant().getUuid(), subs);
		}
		return subs;
	}
	
	@Override
	public ActiveSubscription getActiveSubscription(Tenant tenant) {
		ActiveSubscription subs = cachedSubscriptions.get(tenant.getUuid());
		if(Objects.isNull(subs)) {
			
			// The lookup and creation run as the system tenant.
			subs = tenantService.asSystem(() -> {
				ActiveSubscription newSubs = null;
				
				try {
					// If no record has this tenant uuid, ObjectNotFoundException leads into
					// creating one.
					newSubs = subscriptionDatabase.get(ActiveSubscription.class, SearchField.eq("tenant.uuid", tenant.getUuid()));
				} catch (ObjectNotFoundException e) {
					
					StripeConfiguration stripe = stripeConfig.getObject(StripeConfiguration.class);
					newSubs = new ActiveSubscription();
					newSubs.setTenant(tenant);
					// No Stripe subscription yet: the trial queries look for a blank id.
					newSubs.setStripeId("");
					
					// With an initial trial configured, for example trialDays 14, expiry becomes
					// today plus 14 days. Otherwise expires stays null, and isActive treats that
					// as active with no end.
					if(stripe.isInitialTrial()) {
						newSubs.setExpires(DateUtils.addDays(Utils.today(), stripe.getTrialDays()));
					}
					
					newSubs.setQuantity(0l);
					
					try {
						// The product flagged defaultSubscription becomes the new tenant's plan.
						// If none exists, an IllegalStateException is thrown and nothing is saved
						// or cached.
						newSubs.setSelectedSubscription(productDatabase.get(ProductSubscription.class, SearchField.eq("defaultSubscription", true)));
						subscriptionDatabase.saveOrUpdate(newSubs);
					} catch (ObjectNotFoundException ex) {
						throw new IllegalStateException("No default subscription exists!");
					}					
				}	
				return newSubs;
			});
			
			// Both found and newly created records are cached.
			cachedSubscriptions.put(tenant.getUuid(), subs);
		}
		return subs;
	}

	@Override
	public boolean isActive(ActiveSubscription subs) {
		
		if(subs.getExpires()!=null) {
			// Active only while the current instant is strictly before expires.
			return new Date().before(subs.getExpires());
		}
		
		return true;
	}
	
	@Override
	public boolean hasActiveSubscription() {
		// A registered processor decides alone; the stored expiry is not consulted.
		if(Objects.nonNull(processor)) {
			return processor.hasActiveSubscription();
		}
		
		return isActive(getActiveSubscription());
	}
	
	@Override
	public boolean isLicenseEnabled() {
		return false;
	}
	
	@Override
	public void initializeSystem(boolean newSchema) {
		
	}
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		// Runs on each tenant initialisation, the system tenant included.
		permissionService.registerCustomPermission(MANAGE_SUBSCRIPTION);

		if(!tenant.isSystem()) {

			try {
				// Any failure, such as a missing default product, is logged and tenant
				// initialisation carries on.
				cachedSubscriptions.put(tenant.getUuid(), getActiveSubscription());
			} catch (Throwable t) {
				log.warn("An active subscription could not be created for tenant {}", tenant.getDomain(), t);
			}
			
		}
	}
	
	@Override
	public void deleteTenant(Tenant tenant) {
		
		tenantService.asSystem(() -> {
			
			try {
				// The tenant overload creates a record if none is stored, so a record is always
				// there to delete. Errors are logged, not thrown.
				subscriptionDatabase.delete(getActiveSubscription(tenant));
				cachedSubscriptions.remove(tenant.getUuid());
			} catch (Throwable t) {
				log.warn("Attempt to delete tenant subscription failed", t);
			}
		});

	}
	
	@Override
	public void deleteSubscription(Subscription subscription) throws StripeException {
		// Deletion is handled as expiry, so the record stays with an end date.
		expireSubscription(subscription);
	}
	
	@Override
	public void expireSubscription(Subscription subscription) throws StripeException {
		
		tenantService.asSystem(() -> {
		
			try {
				
				ActiveSubscription subs = getSubscriptionByCustomer(subscription.getCustomer());
				// Stripe gives seconds since the epoch, so the value is multiplied by 1000 for
				// Date; for example 1700000000 becomes 1700000000000 ms.
				subs.setExpires(new Date(subscription.getEndedAt()*1000l));
				// stripeId is cleared only once the end has passed. A future end keeps
				// isSubscribing true until it is reached.
				if(subs.getExpires().before(new Date())) {
					subs.setStripeId("");
				}
				subscriptionDatabase.saveOrUpdate(subs);
				cachedSubscriptions.put(subs.getTenant().getUuid(), subs);
				
			} catch (ObjectNotFoundException e) {
				// Unknown customer ids are logged and ignored.
				log.error("Could not find subscription for stripe customer id " + subscription.getCustomer());
			} 
			
		});
	}
	
	@Override
	public void startSubscription(Subscription subscription) throws StripeException {
		
		// Only the "active" status continues; any other status is logged and dropped.
		if(!subscription.getStatus().equals("active")) {
			log.info("Stripe notified subscription status {}", subscription.getStatus());
			return;
		}
		
		processSubscription(subscription);

	}

	/**
	 * Shared by start and update. It finds the record by customer id and saves and caches it only
	 * when configureFromStatus reports a change.
	 */
	private void processSubscription(Subscription subscription) throws StripeException {
		
		tenantService.asSystem(() -> {
		
			try {
				ActiveSubscription subs = getSubscriptionByCustomer(subscription.getCustomer());
				
				if(configureFromStatus(subs, subscription)) {
					log.info("Subscription updated");
					log.info("Tenant : {}", subs.getTenant().getDomain());
					log.info("Product: {}", subs.getSelectedSubscription().getName());
					log.info("Status : {}", subscription.getStatus());
					log.info("Expires: {}", Utils.formatDate(subs.getExpires()));
					log.info("Stripe : {}", subs.getStripeId());
					
					// Cancellation at period end is only logged here; the expiry already reflects
					// the period end.
					if(subscription.getCancelAtPeriodEnd()) {
						log.info("Cancel : YES");
					}
	
					subscriptionDatabase.saveOrUpdate(subs);
					cachedSubscriptions.put(subs.getTenant().getUuid(), subs);
				}
			
			} catch (ObjectException e) {
				// Only ObjectException failures are caught and logged; other exceptions propagate.
				log.error("Failed to process subscription", e);
			} 
			
		});

	}
	
	private boolean configureFromStatus(ActiveSubscription subs, Subscription subscription) {
		
		// Returns true for the three handled statuses. Any other status, such as "trialing",
		// returns false and the record is not saved.
		switch(subscription.getStatus()) {
		case "active":
			// Access runs to the end of the current billing period. Quantity is taken from the
			// first subscription item only.
			subs.setExpires(new Date(subscription.getCurrentPeriodEnd() * 1000l));
			subs.setQuantity(subscription.getItems().getData().iterator().next().getQuantity());
			configureProduct(subs, subscription);
			return true;
		case "cancelled":
			subs.setExpires(new Date(subscription.getCancelAt() * 1000l));
			// A blank id marks the tenant as having no live Stripe subscription.
			subs.setStripeId("");
			notifySubscriptionCancelled(subs, subscription);
			return true;
		case "unpaid":
			// Expiry is set to Utils.todayCalendar's time, so isActive turns false from that
			// instant.
			subs.setExpires(Utils.todayCalendar().getTime());
			notifySuspended(subs, subscription);
			return true;
		}
		
		return false;
	}

	private void configureProduct(ActiveSubscription subs, Subscription subscription) {
		
		// The product uuid is read from the Stripe subscription metadata key productSubscription.
		String uuid = (String) subscription.getMetadata().get("productSubscription");
		
		ProductSubscription product = productDatabase.get(uuid, ProductSubscription.class);
	
		subs.setCurrency(subscription.getCurrency());
		subs.setSelectedSubscription(product);
		
		// A blank id before this update means the tenant was not yet subscribed, so the started
		// email goes out once. This check must come before setStripeId.
		if(StringUtils.isBlank(subs.getStripeId())) {
			notifySubscriptionStarted(subs, subscription);
		}
		
		subs.setStripeId(subscription.getId());

	}

	private ActiveSubscription getSubscriptionByCustomer(String id) {
		// Throws ObjectNotFoundException when no record has this customer id.
		return subscriptionDatabase.get(ActiveSubscription.class, SearchField.eq("customerId", id));
	}

	@Override
	public void updateSubscription(Subscription subscription) throws StripeException {
		processSubscription(subscription);
	}

	@Override
	public void saveObject(ActiveSubscription subs) {
		subscriptionDatabase.saveOrUpdate(subs);
		// Refreshes the cache for the record's tenant so getActiveSubscription returns the saved
		// state.
		cachedSubscriptions.put(subs.getTenant().getUuid(), subs);
	}
	
	@Override
	public void reportUsage(final Tenant tenant, final long val, final Date timestamp, final String priceId, final boolean increment) {
		
		// Runs as the given tenant so that getActiveSubscription() resolves that tenant's record.
		tenantService.executeAs(tenant, () -> {
			
			// Sets the library-wide Stripe API key from the stored configuration before each
			// report.
			Stripe.apiKey = stripeConfig.getObject(StripeConfiguration.class).getPrivateKey();

			ActiveSubscription subs = getActiveSubscription();
			// Tenants without a Stripe subscription id report nothing.
			if(subs.isSubscribing()) {

				try {
					Subscription subscription = Subscription.retrieve(subs.getStripeId());
					
					for(SubscriptionItem item : subscription.getItems().getData()) {
						// Only items with a matching price id and a metered price get a usage
						// record; all other items are skipped.
						if(item.getPrice().getId().equals(priceId) && item.getPrice().getRecurring().getUsageType().equals("metered")) {
							// The timestamp is converted from milliseconds to seconds, for example
							// 1700000000123 becomes 1700000000. INCREMENT adds val to the usage,
							// while SET replaces it.
							UsageRecordCreateOnSubscriptionItemParams params =
						    UsageRecordCreateOnSubscriptionItemParams.builder()
						        .setQuantity(val)
						        .setTimestamp(timestamp.getTime()/1000l)
						        .setAction(increment ? UsageRecordCreateOnSubscriptionItemParams.Action.INCREMENT
						        		: UsageRecordCreateOnSubscriptionItemParams.Action.SET)
						        .build();
							UsageRecord.createOnSubscriptionItem(
									item.getId(),
									params,
									RequestOptions.getDefault());
						}
					}
				} catch (StripeException e) {

					log.error("Failed to update usage record for tenant {}", tenant.getDomain(), e);
					// Stripe failures are logged and rethrown unchecked, naming the tenant's
					// domain.
					throw new IllegalStateException(String.format("Failed to update usage record for tenant %s", tenant.getDomain()));
				}		
			}
			
		});
		
	}

	/**
	 * Fills the expiryDate and subscriptionName tokens used by the message templates.
	 */
	private ITokenResolver generateData(ActiveSubscription subs) {
		
		StaticResolver data = new StaticResolver();
		data.addToken("expiryDate", Utils.formatDate(subs.getExpires()));
		data.addToken("subscriptionName", subs.getSelectedSubscription().getName());
		
		return data;
	}
	
	@Override
	public void sendSubscriptionEmail(String uuid, ActiveSubscription subs) {
		
		tenantService.asSystem(() -> {

			// Looks up MessageService from the application context on each call and sends to the
			// tenant owner's email and name.
			applicationService.getBean(MessageService.class).sendMessage(
					uuid, 
					subs.getTenant(), 
					generateData(subs), 
					subs.getTenant().getOwnerEmail(), 
					subs.getTenant().getOwnerName());
			
		});

	}

	private void notifySubscriptionStarted(ActiveSubscription subs, Subscription subscription) {
		sendSubscriptionEmail(MESSAGE_SUBSCRIPTION_STARTED, subs);
	}
	
	private void notifySubscriptionCancelled(ActiveSubscription subs, Subscription subscription) {
		sendSubscriptionEmail(MESSAGE_SUBSCRIPTION_CANCELLED, subs);
	}
	
	private void notifySuspended(ActiveSubscription subs, Subscription subscription) {
		sendSubscriptionEmail(MESSAGE_SUBSCRIPTION_SUSPENDED, subs);
	}

	@Override
	public void notifyPaymentRequired(Subscription subscription) {
		// Throws ObjectNotFoundException when no record matches the customer.
		ActiveSubscription subs = getSubscriptionByCustomer(subscription.getCustomer());
		sendSubscriptionEmail(MESSAGE_PAYMENT_FAILED, subs);
	}
	
	@Override
	public void notifyInvoiceFailure(Subscription subscription) {
	}
	
	@Override
	public Iterable<ActiveSubscription> getExpiringTrials(Date on) {
		// Trials are matched by stripeId exactly "" and expires exactly equal to the given date.
		return subscriptionDatabase.list(ActiveSubscription.class, SearchField.eq("stripeId", ""), SearchField.eq("expires", on));
	}
	
	@Override
	public Iterable<ActiveSubscription> getExpiredTrials() {
		// Matches only records whose expiry equals Utils.yesterday().
		return subscriptionDatabase.list(ActiveSubscription.class, SearchField.eq("stripeId", ""), SearchField.eq("expires", Utils.yesterday()));
	}

	public ActiveSubscriptionProcessor getProcessor() {
		return processor;
	}

	@Override
	public void setProcessor(ActiveSubscriptionProcessor processor) {
		this.processor = processor;
	}
	
	@Override
	public void onApplicationStartup() {
		
		/* If the current tenant does not have the Authentication Policies feature enabled, override the
		 * policy to be the default one.
		 */
		policyService.setResolver((user, policies) -> {
			
			// The system tenant, and tenants that have the feature, keep their configured
			// policies.
			if(!tenantService.getCurrentTenant().isSystem() && !featureService.isEnabled("Authentication Policies")) {
				if(log.isDebugEnabled()) {
					log.debug("Returning a default authentication policy because the tenant {} does not support custom policies", tenantService.getCurrentTenant().getName());
				}
				return Arrays.asList(buildDefaultPolicy());
			}
			
			return policies;
		});
		
	}
	
	/**
	 * Built fresh on each call with a random uuid: password on the first page, no optional
	 * authenticators and none of them required.
	 */
	private AuthenticationPolicy buildDefaultPolicy() {
		
		UserLoginAuthenticationPolicy policy = new UserLoginAuthenticationPolicy();
		policy.setName("Default");
		policy.setPasswordOnFirstPage(true);
		policy.setOptionalRequired(0);
		policy.setOptionalAuthenticators(Collections.emptyList());
		policy.setUuid(UUID.randomUUID().toString());
		
		// The single required authentication module of the default policy
		policy.setRequiredAuthenticators(Arrays.asList(moduleDatabase.get("b76a4b67-ac70-45c2-95ca-9d7e14b3f695", AuthenticationModule.class)));
		return policy;
	}

}
