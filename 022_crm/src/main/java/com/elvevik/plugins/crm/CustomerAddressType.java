/*
 * Address kinds a customer can hold; Billing is the only one.
 */
package com.elvevik.plugins.crm;

public enum CustomerAddressType {
	Billing
}
