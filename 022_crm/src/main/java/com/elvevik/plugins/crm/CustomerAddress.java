/*
 * One address of a customer: a type, three address lines, a zip and a country, exposed through
 * plain getters and setters. The object definition marks it as a collection that cannot be created
 * on its own.
 */
package com.elvevik.plugins.crm;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

import java.io.Serializable;

/**
 * An address of a customer, held inside the customer (one per CustomerAddressType).
 */
@ObjectDefinition(resourceKey = "customerAddress", type = ObjectType.COLLECTION, creatable = false)
public class CustomerAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as an enum field; the customer looks up its address by this type, such as Billing.
	 */
	@ObjectField(type = FieldType.ENUM)
	private CustomerAddressType type;

	@ObjectField
	private String line1;

	@ObjectField
	private String line2;

	@ObjectField
	private String line3;

	@ObjectField
	private String zip;

	/**
	 * Marked as a country field; the tests store two-letter codes such as GB.
	 */
	@ObjectField(type = FieldType.COUNTRY)
	private String country;

	public CustomerAddressType getType() {
		return type;
	}

	public void setType(CustomerAddressType type) {
		this.type = type;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
