/*
 * Singleton settings object for the messaging plugin. One stored instance holds the starting
 * quota, the public and private key fields and the price of one credit. Each field names the view
 * it belongs to, and MessagingController reads creditPrice from this object to price credit
 * purchases.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@ObjectDefinition(resourceKey = MessagingConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViews(value = { 
		
		@ObjectViewDefinition(value = MessagingConfiguration.AUTHENTICATION_VIEW, bundle = MessagingConfiguration.RESOURCE_KEY),
		
})
public class MessagingConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -8540002040320940622L;
	
	public static final String RESOURCE_KEY = "messagingConfig";
	public static final String AUTHENTICATION_VIEW = "authenticationView";
	public static final String STRIPE_VIEW = "stripeView";
	public static final String QUOTA_VIEW = "quotaView";
	
	// Its field definition gives it a default value of 100.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "100", view = QUOTA_VIEW)
	Integer initialQuota;
	
	@ObjectField(type = FieldType.TEXT, view = AUTHENTICATION_VIEW)
	String publicKey;
	
	// Declared read-only in its field definition, unlike publicKey in the same view.
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = AUTHENTICATION_VIEW)
	String privateKey;
	
	// Price of one credit before currency conversion. MessagingController multiplies it by the
	// credit count and the currency's exchange rate and unboxes it, so it must be set before any
	// purchase is priced.
	@ObjectField(type = FieldType.DECIMAL, view = QUOTA_VIEW)
	Double creditPrice;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Integer getInitialQuota() {
		return initialQuota;
	}

	public void setInitialQuota(Integer initialQuota) {
		this.initialQuota = initialQuota;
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

	public Double getCreditPrice() {
		return creditPrice;
	}

	public void setCreditPrice(Double creditPrice) {
		this.creditPrice = creditPrice;
	}

}
