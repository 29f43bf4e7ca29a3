/*
 * Customer operations beyond generic UUID storage: related customers for a CRM user, name lookup,
 * tag changes, mailing-list subscribe and unsubscribe, iteration, and direct updates of name and
 * address. CustomerServiceImpl implements it.
 */
package com.elvevik.plugins.crm;

import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.crm.accounts.CRMUser;

import java.util.Collection;
import java.util.Iterator;

public interface CustomerService extends UUIDObjectService<Customer> {

	Collection<Customer> relatedCustomers(CRMUser user);

	Customer getCustomerByName(String customerName);

	void addCustomerTags(Customer customer,	Collection<String> newTags);

	void removeCustomerTags(Customer customer, Collection<String> toBeRemoved);

	void registerMailingList(String... emailAddresses);

	void unsubscribe(User user);

	Iterator<Customer> iterateCustomers();

	void updateCustomerName(String uuid, String customerName);

	/**
	 * Writes these lines into the customer's Billing address, creating that address when it is
	 * missing.
	 */
	void updateCustomerAddress(String uuid, String line1, String line2, String line3, String zip, String country);

}
