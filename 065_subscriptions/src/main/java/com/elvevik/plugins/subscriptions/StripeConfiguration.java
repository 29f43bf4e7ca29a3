/*
 * Holds the single system-wide Stripe configuration object: API keys and webhook signing secret,
 * trial settings, and checkout quantity settings, grouped into the keys, trial and product views.
 * StripeSubscriptionProvider reads it on each checkout to set the Stripe API key and decide line
 * item quantities, and it hands out the signing secret.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@ObjectDefinition(
	resourceKey = StripeConfiguration.RESOURCE_KEY,
	type = ObjectType.SINGLETON,
	system = true
)
@ObjectViews({ 
	@ObjectViewDefinition(
		value = StripeConfiguration.KEY_VIEW,
		bundle = StripeConfiguration.RESOURCE_KEY
	),
	@ObjectViewDefinition(
		value = StripeConfiguration.TRIAL_VIEW,
		bundle = StripeConfiguration.RESOURCE_KEY
	),
	@ObjectViewDefinition(
		value = StripeConfiguration.PRODUCT_VIEW,
		bundle = StripeConfiguration.RESOURCE_KEY
	)
})
public class StripeConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -2526062415520733082L;

	// Used both as the object's resource key and as the label bundle of its three views;
	// StripeMenu returns the same string.
	public static final String RESOURCE_KEY = "stripeConfiguration";

	public static final String KEY_VIEW = "keys";
	public static final String TRIAL_VIEW = "trial";
	public static final String PRODUCT_VIEW = "product";
	
	// Returned by StripeSubscriptionProvider.getSignatureSecret, which passes the webhook signing
	// secret to its caller.
	@ObjectField(
		type = FieldType.TEXT
	)
	@ObjectView(
		value = KEY_VIEW
	)
	String signatureSecret;
	
	@ObjectField(
		type = FieldType.TEXT
	)
	@ObjectView(
		value = KEY_VIEW
	)
	String publicKey;
	
	// Stored with automatic encryption and edited as a password field; StripeSubscriptionProvider
	// assigns it to the static Stripe.apiKey before making Stripe calls.
	@ObjectField(
		type = FieldType.PASSWORD,
		automaticEncryption = true
	)
	@ObjectView(
		value = KEY_VIEW
	)
	String privateKey;

	// Primitive boolean, so an unset value reads false rather than null, unlike the Integer fields
	// beside it.
	@ObjectField(
			type = FieldType.BOOL,
			defaultValue = "false"
	)
	@ObjectView(
			value = TRIAL_VIEW
	)
	boolean initialTrial;

	// Defaults to 7 days for a new configuration.
	@ObjectField(
			type = FieldType.INTEGER,
			defaultValue = "7"
	)
	@ObjectView(
			value = TRIAL_VIEW
	)
	Integer trialDays;


	// When false, every licensed price in a checkout session gets quantity 1. When true, it takes
	// the quantity request parameter instead. Metered prices carry no quantity either way.
	@ObjectField(
		type = FieldType.BOOL,
		defaultValue = "false"
	)
	@ObjectView(
		value = PRODUCT_VIEW
	)
	boolean enableQuantity;
	
	// New configurations start with a range from 1 (minQuantity) to 100.
	@ObjectField(
			type = FieldType.INTEGER,
			defaultValue = "100"
		)
		@ObjectView(
			value = PRODUCT_VIEW
		)
		Integer maxQuantity;
		
		@ObjectField(
			type = FieldType.INTEGER,
			defaultValue = "1"
		)
		@ObjectView(
			value = PRODUCT_VIEW
		)
		Integer minQuantity;
	
	// Free-text unit wording edited on the product view, alongside unitHelp and unitDisabled.
	@ObjectField(
		type = FieldType.TEXT
	)
	@ObjectView(
		value = PRODUCT_VIEW
	)
	String unitDescription;
	
	@ObjectField(
		type = FieldType.TEXT
	)
	@ObjectView(
		value = PRODUCT_VIEW
	)
	String unitHelp;
	
	@ObjectField(
		type = FieldType.TEXT
	)
	@ObjectView(
		value = PRODUCT_VIEW
	)
	String unitDisabled;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public boolean isEnableQuantity() {
		return enableQuantity;
	}

	public void setEnableQuantity(boolean enableQuantity) {
		this.enableQuantity = enableQuantity;
	}

	public String getUnitDescription() {
		return unitDescription;
	}

	public void setUnitDescription(String unitDescription) {
		this.unitDescription = unitDescription;
	}

	public String getUnitHelp() {
		return unitHelp;
	}

	public void setUnitHelp(String unitHelp) {
		this.unitHelp = unitHelp;
	}

	public Integer getMaxQuantity() {
		return maxQuantity;
	}

	public void setMaxQuantity(Integer maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	public Integer getMinQuantity() {
		return minQuantity;
	}

	public void setMinQuantity(Integer minQuantity) {
		this.minQuantity = minQuantity;
	}

	public boolean isInitialTrial() {
		return initialTrial;
	}

	public void setInitialTrial(boolean initialTrial) {
		this.initialTrial = initialTrial;
	}

	public Integer getTrialDays() {
		return trialDays;
	}

	public void setTrialDays(Integer trialDays) {
		this.trialDays = trialDays;
	}

	public String getSignatureSecret() {
		return signatureSecret;
	}

	public void setSignatureSecret(String signatureSecret) {
		this.signatureSecret = signatureSecret;
	}

	public String getUnitDisabled() {
		return unitDisabled;
	}

	public void setUnitDisabled(String unitDisabled) {
		this.unitDisabled = unitDisabled;
	}

}
