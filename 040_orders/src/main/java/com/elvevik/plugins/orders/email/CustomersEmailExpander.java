package com.elvevik.plugins.orders.email;

import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.email.EmailRecipientExpander;
import com.elvevik.plugins.email.RecipientHolder;

import java.util.Iterator;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class CustomersEmailExpander implements EmailRecipientExpander {

	@Autowired
	private CustomerService customerService;
	
	/**
	 * The match is exact and case-sensitive, unlike the vendor expander.
	 */
	@Override
	public boolean isExpanding(String email) {
		/** This expander resolves the placeholder 'all@customers.vendor' */
		return email.equals("all@customers.vendor");
	}

	@Override
	public Iterator<RecipientHolder> iterateUsers(String email) {		
		return new CustomerIterator<Customer>(customerService.iterateCustomers()) {
			@Override
			protected Customer getCustomer(Customer obj) {
				return obj;
			}
		};
	}

}
