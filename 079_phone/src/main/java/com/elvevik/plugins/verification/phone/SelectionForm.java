/*
 * Values submitted from the phone selection page.
 */
package com.elvevik.plugins.verification.phone;

public interface SelectionForm {

	String getTelephoneNumber();

	String getSetAsDefault();

}
