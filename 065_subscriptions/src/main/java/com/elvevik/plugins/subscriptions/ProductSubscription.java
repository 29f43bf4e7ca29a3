/*
 * Defines a globally scoped, system collection entity describing a sellable subscription plan: its
 * billing term, default and active flags, card HTML, Stripe product and price ids, and a price per
 * currency. The class annotations register it with the platform object framework under
 * RESOURCE_KEY and split its fields across four views, each taking labels from the RESOURCE_KEY
 * bundle. A plan can point at another plan through extendsSubscription, and getFeatureKeys walks
 * that chain to gather feature UUIDs from both. StripeSubscriptionProvider reads stripePriceIds to
 * build checkout line items.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NonUniqueNamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.features.Feature;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@ObjectDefinition(
    resourceKey = ProductSubscription.RESOURCE_KEY,
    defaultColumn = "name",
    type = ObjectType.COLLECTION,
    scope = ObjectScope.GLOBAL,
    system = true
)
@ObjectViews({ 
	@ObjectViewDefinition(
		value = ProductSubscription.VIEW_CARD,
		bundle = ProductSubscription.RESOURCE_KEY
	),
	@ObjectViewDefinition(
		value = ProductSubscription.VIEW_FEATURES,
		bundle = ProductSubscription.RESOURCE_KEY
	),
	@ObjectViewDefinition(
		value = ProductSubscription.VIEW_STRIPE,
		bundle = ProductSubscription.RESOURCE_KEY
	),
	@ObjectViewDefinition(
		value = ProductSubscription.VIEW_PRICES,
		bundle = ProductSubscription.RESOURCE_KEY
	)	
})
@TableView(defaultColumns = { "name", "term", "active", "defaultSubscription" })
public class ProductSubscription extends NonUniqueNamedUUIDEntity {

	private static final long serialVersionUID = -6222213562195076991L;

	// Serves as the object resource key, the label bundle for every view and the target type of
	// extendsSubscription. ProductSubscriptionMenu uses it as its bundle and label prefix.
	public static final String RESOURCE_KEY = "productSubscription";
	
	public static final String VIEW_CARD = "card"; 
	public static final String VIEW_FEATURES = "features"; 
	public static final String VIEW_STRIPE = "stripe"; 
	public static final String VIEW_PRICES = "prices"; 
	
	// Starts as MONTHLY for new objects through the field default.
	@ObjectField(
	    type = FieldType.ENUM,
		defaultValue = "MONTHLY"
	)
	SubscriptionTerm term;
	
	@ObjectField(
		type = FieldType.BOOL,
		defaultValue = "false"
	)
	Boolean defaultSubscription;
	
	@ObjectField(
			type = FieldType.BOOL,
			defaultValue = "false"
	)
	Boolean active;
	
	@ObjectField(
		type = FieldType.TEXT_AREA
	)
	@ObjectView(
		value = VIEW_CARD,
		renderer = FieldRenderer.HTML_EDITOR,
		weight = 100
	)
	String html;
	
	// References another object of this same resource type, whose features getFeatureKeys merges
	// into this plan's.
	@ObjectField(
		type = FieldType.OBJECT_REFERENCE,
		references = RESOURCE_KEY
	)
	ProductSubscription extendsSubscription;
	
	@ObjectField(
		type = FieldType.OBJECT_REFERENCE,
		references = "feature"
	)
	@ObjectView(
		value = VIEW_FEATURES
	)
	Collection<Feature> features;
	
	@ObjectField(
		type = FieldType.TEXT
	)
	@ObjectView(
		value = VIEW_STRIPE
	)
	String productId;
	
	// Each id here becomes one checkout line item in StripeSubscriptionProvider.createSession,
	// where the price's usage type decides its position and quantity.
	@ObjectField(
		type = FieldType.TEXT
	)
	@ObjectView(
		value = VIEW_STRIPE
	)
	Collection<String> stripePriceIds;
	
	// Shown on the card view at weight 0, ahead of the HTML editor placed at weight 100.
	@ObjectField(
		type = FieldType.INTEGER
	)
	@ObjectView(
		value = VIEW_CARD,
		weight = 0
	)
	Integer weight;
	
	// View weights 9997, 9998 and 9999 order the prices view as GBP, EUR, then USD.
	@ObjectField(
		type = FieldType.INTEGER
	)
	@ObjectView(
		value = VIEW_PRICES,
		weight = 9997
	)
	Integer priceGBP;
	
	@ObjectField(
		type = FieldType.INTEGER
	)
	@ObjectView(
		value = VIEW_PRICES,
		weight = 9998
	)
	Integer priceEUR;
	
	@ObjectField(
		type = FieldType.INTEGER
	)
	@ObjectView(
		value = VIEW_PRICES,
		weight = 9999
	)
	Integer priceUSD;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public ProductSubscription getExtendsSubscription() {
		return extendsSubscription;
	}

	public void setExtendsSubscription(ProductSubscription extendsSubscription) {
		this.extendsSubscription = extendsSubscription;
	}

	public Collection<Feature> getFeatures() {
		return features;
	}

	// Returns the UUIDs of this plan's features plus, recursively, those of every plan up the
	// extendsSubscription chain, and the HashSet drops ids seen more than once. For example, a
	// plan with features f1 and f2 that extends one with f2 and f3 yields {f1, f2, f3}. A fresh
	// set is built on every call, so callers may change it without touching the plan.
	public Set<String> getFeatureKeys() {
		Set<String> tmp = new HashSet<>();
		
		for(Feature feature : features) {
			tmp.add(feature.getUuid());
		}
		
		if(Objects.nonNull(extendsSubscription)) {
			tmp.addAll(extendsSubscription.getFeatureKeys());
		}
		return tmp;
	}
	
	public void setFeatures(Collection<Feature> features) {
		this.features = features;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public Collection<String> getStripePriceIds() {
		return stripePriceIds;
	}

	public void setStripePriceIds(Collection<String> stripePriceIds) {
		this.stripePriceIds = stripePriceIds;
	}

	public Boolean getDefaultSubscription() {
		return defaultSubscription;
	}

	public void setDefaultSubscription(Boolean defaultSubscription) {
		this.defaultSubscription = defaultSubscription;
	}


	public Boolean getActive() {
		return active;
	}


	public void setActive(Boolean active) {
		this.active = active;
	}


	public Integer getWeight() {
		return weight;
	}


	public void setWeight(Integer weight) {
		this.weight = weight;
	}


	@Override
	public String getResourceKey() {
		// Matches the resourceKey given in @ObjectDefinition.
		return RESOURCE_KEY;
	}

	public SubscriptionTerm getTerm() {
		return term;
	}

	public void setTerm(SubscriptionTerm term) {
		this.term = term;
	}

	public Integer getPriceGBP() {
		return priceGBP;
	}

	public void setPriceGBP(Integer priceGBP) {
		this.priceGBP = priceGBP;
	}

	public Integer getPriceEUR() {
		return priceEUR;
	}

	public void setPriceEUR(Integer priceEUR) {
		this.priceEUR = priceEUR;
	}

	public Integer getPriceUSD() {
		return priceUSD;
	}

	public void setPriceUSD(Integer priceUSD) {
		this.priceUSD = priceUSD;
	}

}
