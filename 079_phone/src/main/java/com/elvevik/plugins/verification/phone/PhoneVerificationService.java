/*
 * Contract for normalising phone numbers, choosing a number with a matching country code and
 * keeping the registry of validation pages offered for a new number.
 */
package com.elvevik.plugins.verification.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.elvevik.api.ui.AuthenticationPage;

import java.util.Collection;

public interface PhoneVerificationService {

	/**
	 * Session key prefix; callers append the user's UUID.
	 */
	String SELECTED_TELEPHONE = "selectedTelephoneNumber-";
	String SET_DEFAULT_TELEPHONE = "setDefaultTelephone";
	String ADD_TELEPHONE = "addTelephone";
	
	String validateNumber(String phoneNumber, String defaultCountry) throws NumberParseException;

	String findNearestNumber(String phoneNumber, Collection<String> phoneNumbers) throws NumberParseException;

	String validateNumber(String phoneNumber) throws NumberParseException;

	Collection<AuthenticationPage<?>> getValidationPages();

	void registerValidationPage(AuthenticationPage<?> selectPhoneCodeValidationPage);
	
}
