/*
 * A currency record with a code, a default flag, an exchange rate and the countries it serves. It
 * appears as a configuration item listed at /app/ui/search/currency, with name and exchange rate
 * as the default table columns. Code, default flag and rate make up the "rateView" view at weight
 * 0. The country list is in "countriesView", which the dynamic-field rule shows only while
 * defaultCurrency is false.
 */
package com.elvevik.plugins.orders.currency;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableView;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

import java.util.Collection;

@ObjectDefinition(resourceKey=Currency.RESOURCE_KEY)
@ConfigurationItem(icon = "fa-circle-sterling", resourceKey=Currency.RESOURCE_KEY, path = "/app/ui/search/currency")
@TableView(defaultColumns = {
		"name",
		"exchangeRate"
})
@ObjectViewDefinition(value=Currency.RATE, weight=0)
@ObjectDynamicField(
	field = Currency.COUNTRIES,
	dependsOn = "defaultCurrency",
	dependsValue = "false"
)
public class Currency extends NamedUUIDEntity {
	// Changing this value makes previously serialized forms of Currency fail to deserialize.
	private static final long serialVersionUID = 5179265933948606734L;

	public static final String RESOURCE_KEY = "currency";
	public static final String RATE = "rateView";
	public static final String COUNTRIES = "countriesView";
	
	// getCurrency finds a currency by exact equality on this field.
	@ObjectField(type=FieldType.TEXT, view=RATE)
	String code;
	
	// Boxed, so it may be null; the default currency is looked up by this field equal to true.
	@ObjectField(type=FieldType.BOOL, view=RATE)
	Boolean defaultCurrency;
	
	// Boxed and possibly null; no range is checked here.
	@ObjectField(type=FieldType.DECIMAL, view=RATE)
	Double exchangeRate;	
	
	// getCurrencyForCountry matches a single country against this collection.
	@ObjectField(type=FieldType.COUNTRY, view=COUNTRIES)
	Collection<String> countries;
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Boolean getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(Boolean defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public Double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(Double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public Collection<String> getCountries() {
		return countries;
	}

	public void setCountries(Collection<String> countries) {
		this.countries = countries;
	}
	

	
}
