/*
 * Turns an iterator of objects into an iterator of email recipients. Each object is mapped to a
 * customer, and that customer's CRM accounts become recipients. A customer is visited once per
 * UUID and an address once per case-insensitive email, so the first account with a given address
 * wins. One recipient is always computed ahead, so construction already queries accounts.
 */
package com.elvevik.plugins.orders.email;

import com.elvevik.api.app.App;
import com.elvevik.api.user.User;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.RecipientHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public abstract class CustomerIterator<T> implements Iterator<RecipientHolder> {

	Iterator<T> objects;
	/**
	 * Holds customer UUIDs, so several objects sharing a customer load its accounts once.
	 */
	Set<String> processedCustomers = new HashSet<>();
	Set<String> processedEmails = new HashSet<>();
	RecipientHolder next = null;
	/**
	 * The current customer's remaining accounts, resumed on the next call before moving on.
	 */
	Iterator<CRMUser> users = null;
	
	public CustomerIterator(Iterator<T> objects) {
		this.objects = objects;
		next = populateNext();
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public RecipientHolder next() {
		// Once exhausted, this returns null and keeps doing so.
		RecipientHolder ret = next;
		next = populateNext();
		return ret;
	}

	private RecipientHolder populateNext() {
		// Finishes the current customer's accounts before reading another object.
		while(Objects.nonNull(users) && users.hasNext()) {
			User user = users.next();
			
			/** Skip email addresses that have already been returned */
			if(!processedEmails.contains(user.getEmail().toLowerCase())) {
				processedEmails.add(user.getEmail().toLowerCase());
				return new RecipientHolder(user);
			}
		}
		
		users = null;
		while(objects.hasNext()) {
			T obj = objects.next();
			Customer customer = getCustomer(obj);
			if(!processedCustomers.contains(customer.getUuid())) {				
				processedCustomers.add(customer.getUuid());
				
				// A customer whose emails were all returned already falls through to the next object.
				users = new HashSet<>(App.bean(CRMUserDatabase.class).getAccounts(customer)).iterator();
				while(users.hasNext()) {
					User user = users.next();
					if(!processedEmails.contains(user.getEmail().toLowerCase())) {
						processedEmails.add(user.getEmail().toLowerCase());
						return new RecipientHolder(user);
					}
				}
			}
		}
		
		return null;
	}

	protected abstract Customer getCustomer(T obj);
}
