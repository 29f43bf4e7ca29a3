/*
 * Finds currencies in the tenant-aware currency database by code, by country or by the default
 * flag. It takes the base currency from the singleton CRM configuration. The country and base
 * lookups both fall back to the default currency.
 */
package com.elvevik.plugins.orders.currency;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.plugins.orders.CRMConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CurrencyServiceImpl extends AbstractUUIDObjectServceImpl<Currency> implements CurrencyService {

	@Autowired
	private TenantAwareObjectDatabase<Currency> currencyDatabase;
	
	@Autowired
	private SingletonObjectDatabase<CRMConfiguration> configService;
	
	@Override
	public Currency getCurrency(String code) {
		return currencyDatabase.get(Currency.class, SearchField.eq("code", code));
	}

	@Override
	public Currency getCurrencyForCountry(String country) {
		// The default is fetched before the country search and returned if that search throws any
		// ObjectException.
		Currency defaultCurrency = getDefaultCurrency();
		try {
			return currencyDatabase.get(Currency.class, SearchField.in("countries", country));
		} catch (ObjectException e) {
			return defaultCurrency;
		}
	}

	@Override
	public Currency getDefaultCurrency() {
		// Whatever get does on no match, or on more than one currency marked default, decides the
		// outcome here.
		return currencyDatabase.get(Currency.class, SearchField.eq("defaultCurrency", true));
	}

	@Override
	public Currency getBaseCurrency() {
		try {
			Currency baseCurrency = configService.getObject(CRMConfiguration.class).getBaseCurrency();
			// A configuration with no base currency, or no configuration at all, gives the default
			// currency.
			return baseCurrency != null ? baseCurrency : getDefaultCurrency();
		} catch (ObjectNotFoundException onfe) {
			return getDefaultCurrency();
		}
	}
	
	@Override
	protected Class<Currency> getResourceClass() {
		return Currency.class;
	}


}
