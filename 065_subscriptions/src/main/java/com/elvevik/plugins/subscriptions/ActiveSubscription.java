/*
 * Persistent record of one tenant's plan: the product subscription it holds, when access ends, and
 * the Stripe subscription and customer ids that tie it to billing. The annotations register it as
 * a system collection that cannot be created from the UI, list it by tenant, expiry and product,
 * and split its fields between a details view and a Stripe view. The service layer creates, caches
 * and updates these records. A blank stripeId marks a tenant with no live Stripe subscription, and
 * both isSubscribing and the service's trial queries depend on that.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.tenant.Tenant;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

@ObjectDefinition(
		resourceKey = ActiveSubscription.RESOURCE_KEY,
		type = ObjectType.COLLECTION,
		system = true,
		defaultColumn = "tenant",
		creatable = false,
		requiresPermission = false
)
@ObjectViews({
	@ObjectViewDefinition(value = ActiveSubscription.VIEW_DETAILS, bundle = ActiveSubscription.RESOURCE_KEY, weight = 0),
	@ObjectViewDefinition(value = ActiveSubscription.VIEW_STRIPE, bundle = ActiveSubscription.RESOURCE_KEY, weight = 100)
})
@TableView(
		defaultColumns = { "tenant", "selectedSubscription", "expires"}
)
public class ActiveSubscription extends AbstractUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = 4358038102096729668L;	
	public static final String RESOURCE_KEY  = "activeSubscription";
	public static final String VIEW_DETAILS = "activeSubsDetails";
	public static final String VIEW_STRIPE = "stripeDetails";
	
	// Declared unique, so one record is kept per tenant reference; the service finds records by
	// the tenant's uuid.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "tenant", unique = true)	
	private Tenant tenant; 
	
	// The service's isActive treats a null expiry as having no end date; new records get one only
	// when an initial trial is configured.
	@ObjectField(type = FieldType.DATE)
	@ObjectView(VIEW_DETAILS)
	@Validator(type = ValidationType.REQUIRED)
	private Date expires;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "productSubscription")
	@ObjectView(VIEW_DETAILS)
	@Validator(type = ValidationType.REQUIRED)
	private ProductSubscription selectedSubscription;
	
	@ObjectField(type = FieldType.TEXT)
	@ObjectView(VIEW_STRIPE)
	private String stripeId;
	
	// Stripe customer id; the service's webhook handlers find the record by matching this field
	// exactly.
	@ObjectField(type = FieldType.TEXT)
	@ObjectView(VIEW_STRIPE)
	private String customerId;
	
	// Copied from the first item of an active Stripe subscription; new records start at 0.
	@ObjectField(type = FieldType.LONG)
	@ObjectView(VIEW_DETAILS)
	private Long quantity; 
	
	// Hidden and package-private; set from the Stripe subscription's currency when a product is
	// configured.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String currency; 
	
	@Override
	public String getName() {
		// The record is named after its tenant, so tenant must be set before this is called.
		return tenant.getName();
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public ProductSubscription getSelectedSubscription() {
		return selectedSubscription;
	}

	public void setSelectedSubscription(ProductSubscription selectedSubscription) {
		this.selectedSubscription = selectedSubscription;
	}

	public String getStripeId() {
		return stripeId;
	}

	public void setStripeId(String stripeId) {
		this.stripeId = stripeId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public boolean isSubscribing() {
		// Whitespace-only ids count as blank. The service stores "" for trials and ended
		// subscriptions, so this returns false for them.
		return StringUtils.isNotBlank(stripeId);
	}

	public Long getQuantity() {
		return quantity;
	}

	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

}
