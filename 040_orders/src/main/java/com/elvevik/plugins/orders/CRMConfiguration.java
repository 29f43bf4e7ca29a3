/*
 * Declares a singleton, system-flagged configuration object whose annotated fields become a
 * configuration item with separate views: the defaults view holds a reference to the base
 * currency, and the FAQ view holds embedded FAQ entries. The getters and setters only read and
 * write these fields.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.pages.config.ConfigurationItem;
import com.elvevik.plugins.orders.currency.Currency;

import java.util.Collection;

@ObjectDefinition(resourceKey = CRMConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
@ObjectViews(value = {@ObjectViewDefinition(bundle = CRMConfiguration.RESOURCE_KEY, value = CRMConfiguration.DEFAULTS_VIEW)})
@ConfigurationItem(icon = "fa-bags-shopping")
public class CRMConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -4626299154896501190L;
	// RESOURCE_KEY is both the object's resource key and the bundle of its view definition, so
	// changing it changes both.
	public static final String RESOURCE_KEY = "crmConfig";
	public static final String DEFAULTS_VIEW = "defaultsView";
	public static final String FAQ_VIEW = "faqsView";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// Stored as a reference to a separate currency object rather than copied into this entity.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "currency", view = DEFAULTS_VIEW)
	Currency baseCurrency;
	
	// FAQ entries are embedded in this object and validated against the "faq" resource key.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = FAQ_VIEW)
	@Validator(value = "faq", type = ValidationType.RESOURCE_KEY)
	Collection<Faq> faqs;
	
	public Currency getBaseCurrency() {
		return baseCurrency;
	}

	public void setBaseCurrency(Currency baseCurrency) {
		this.baseCurrency = baseCurrency;
	}

	public Collection<Faq> getFaqs() {
		return faqs;
	}

	public void setFaqs(Collection<Faq> faqs) {
		this.faqs = faqs;
	}

	
}
