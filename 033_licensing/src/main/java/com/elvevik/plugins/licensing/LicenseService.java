/*
 * Declares the license operations: building and renewing orders, adding licensed products to an
 * order, looking up licenses by order, product or customer, and generating licenses. It combines
 * the generic UUID object service for License with ownership handling.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.permissions.OwnershipService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.Term;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.currency.Currency;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public interface LicenseService extends AbstractUUIDObjectService<License>, OwnershipService {

	Order createRenewal(Order order, OrderState state);

	/**
	 * The four generateOrder overloads differ in whether a Customer and a next renewal date are
	 * passed. The forms with a Customer take state before currency, and the forms without one take
	 * currency before state, so arguments have to be matched by position with care.
	 */
	Order generateOrder(String description, Double amountPerLicense, Customer customer, OrderState state, Currency currency, boolean recurring, Long licenseAmount, Date nextRenewal);

	Order generateOrder(String description, Double amountPerLicense, Currency currency, OrderState state, boolean recurring, Long licenseAmount, Date nextRenewal);

	Order generateOrder(String description, Double amountPerLicense, Customer customer, OrderState state, Currency currency, boolean recurring, Long licenseAmount);

	Order generateOrder(String description, Double amountPerLicense, Currency currency, OrderState state, boolean recurring, Long licenseAmount);
	
	/**
	 * This createRenewal overload adds a flag that decides whether the order's licenses are copied
	 * into the renewal.
	 */
	Order createRenewal(Order order, boolean copyLicenses, OrderState state);
	
	Collection<License> getLicensesForOrder(Order order);

	Double generateUpgradeDiscount(Order order);
	
	License getLatestLicense(Customer customer, String productCode);
	
	Collection<License> getLatestLicenses(Customer customer, String productCode);

	void addToOrder(Order newOrder, ProductGroup product, Edition edition, Term term, String description, Double amountPerLicense,
					boolean recurring, Long licenseAmount);

	Collection<License> getLicensesForProduct(ProductGroup product);
	
	Collection<License> getLicensesForCustomer(Customer customer);
	
	/**
	 * The map is keyed by product group, so it holds at most one license per product for the
	 * customer.
	 */
	Map<ProductGroup, License> getLatestLicenses(Customer customer);

	/**
	 * The two generateLicense overloads differ only in whether an Order is supplied.
	 */
	License generateLicense(String productName, Order order, Customer customer, boolean update, Date supportEndDate,
			boolean vat);

	License generateLicense(String productName, Customer customer, boolean update, Date supportEndDate, boolean vat);

	/**
	 * This is the streaming form of the per-product lookup, which the email expander wraps to
	 * produce recipients.
	 */
	Iterator<License> iterateLicensesForProduct(ProductGroup product);

}
