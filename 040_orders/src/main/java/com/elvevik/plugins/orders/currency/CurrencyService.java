package com.elvevik.plugins.orders.currency;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface CurrencyService extends AbstractUUIDObjectService<Currency>  {

	Currency getCurrency(String code);

	/**
	 * The argument is a country. When no currency lists it, the default currency is returned.
	 */
	Currency getCurrencyForCountry(String string);

	/**
	 * Returns the currency whose defaultCurrency flag is true.
	 */
	Currency getDefaultCurrency();

	/**
	 * The base currency from the CRM configuration, or the default currency if none is configured.
	 * 
	 * @return the base currency
	 */
	Currency getBaseCurrency();

}
