package com.elvevik.plugins.orders;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAddress;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.orders.currency.Currency;

import java.util.UUID;

/**
 * What the tests of orders, and of the parts that sell through them, set up before an order.
 */
public final class OrderFixtures {

	private OrderFixtures() {
	}

	/**
	 * Stores the pound as the default currency where there is none.
	 */
	public static void defaultCurrency(TenantAwareObjectDatabase<Currency> currencies, TemplateService templateService) {
		if (currencies.count(Currency.class, SearchField.eq("defaultCurrency", true)) == 0) {
			var currency = templateService.newObject(Currency.class);
			currency.setName("Pound");
			currency.setCode("GBP");
			currency.setDefaultCurrency(true);
			currency.setExchangeRate(1d);
			currencies.saveOrUpdate(currency);
		}
	}

	/**
	 * A new customer of its own name, with a billing address in GB, stored.
	 */
	public static Customer buyer(CustomerService customerService) {
		var customer = new Customer();
		customer.setName("Buyer " + UUID.randomUUID());
		var address = new CustomerAddress();
		address.setType(CustomerAddressType.Billing);
		address.setLine1("1 Market St");
		address.setZip("AB1 2CD");
		address.setCountry("GB");
		customer.getAddresses().add(address);
		customerService.saveOrUpdate(customer);
		return customer;
	}
}
