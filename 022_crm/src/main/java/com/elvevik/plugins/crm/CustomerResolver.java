/*
 * Extension point whose results relatedCustomers merges for each account's customer.
 */
package com.elvevik.plugins.crm;

import java.util.Collection;

import org.pf4j.ExtensionPoint;

public interface CustomerResolver extends ExtensionPoint {

	Collection<Customer> resolveRelated(Customer customer);
}
