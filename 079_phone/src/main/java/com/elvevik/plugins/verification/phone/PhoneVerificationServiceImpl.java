/*
 * Spring service that normalises phone numbers with libphonenumber and keeps the registry of
 * validation pages. Single-argument calls take the default country from the singleton
 * configuration. At startup it registers a user validator, so a user whose mobile or other numbers
 * fail to parse or validate cannot be saved.
 */
package com.elvevik.plugins.verification.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.user.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhoneVerificationServiceImpl implements PhoneVerificationService, StartupAware {

	private static final Logger LOG = LoggerFactory.getLogger(PhoneVerificationServiceImpl.class);
	
	@Autowired
	private SingletonObjectDatabase<PhoneVerificationConfiguration> config;
	
	@Autowired
	private EventService eventService;
	
	/**
	 * Keyed by authenticator UUID, so registering a page whose UUID is already present replaces
	 * the earlier page.
	 */
	Map<String,AuthenticationPage<?>> validationPages = new HashMap<>();
	
	@Override
	public void registerValidationPage(AuthenticationPage<?> page) {
		validationPages.put(page.getAuthenticatorUUID(), page);
	}
	
	@Override
	public Collection<AuthenticationPage<?>> getValidationPages() {
		// Returns the map's live values view, not a copy.
		return validationPages.values();
	}

	@Override
	public String validateNumber(String phoneNumber, String defaultCountry) throws NumberParseException {
		
        PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
		
		LOG.info("REMOVEME validating phone number `{}` using default country `{}`", phoneNumber, defaultCountry);
		
        // The default country applies only when the number has no international prefix; a number
        // that parses but is not valid for its region is rejected with the same exception type a
        // parse failure throws.
        PhoneNumber parsed = phoneUtils.parse(phoneNumber, defaultCountry);
        
        if(!phoneUtils.isValidNumber(parsed)) {
        	throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, "Invalid number");
        }
        
        LOG.info("REMOVEME validated phone number `{}` using default country `{}` (parsed as {})", phoneNumber, defaultCountry, parsed.toString());
        // E.164 form is a plus, the country code and the national number with no spaces, which
        // lets callers compare numbers by string equality.
        return phoneUtils.format(parsed, PhoneNumberFormat.E164);
	}
	
	@Override
	public String findNearestNumber(String phoneNumber, Collection<String> phoneNumbers) throws NumberParseException {
		
        PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
        // Every number is parsed with the configured default country; a configured number that
        // fails to parse aborts the search with its exception.
        PhoneNumber n = phoneUtils.parse(phoneNumber, config.getObject(PhoneVerificationConfiguration.class).getDefaultCountry());
        PhoneNumber first = null;
        for(var number : phoneNumbers) {
        	var n2 = phoneUtils.parse(number, config.getObject(PhoneVerificationConfiguration.class).getDefaultCountry());
        	if(Objects.isNull(first)) {
        		first = n2;
        	}
        	// Returns the first configured number whose country code matches the caller's.
        	// Example: for a caller with country code 44 and numbers with codes 1 then 44, the
        	// second is chosen; with no match the first is returned, and an empty collection
        	// throws IllegalStateException.
        	if(n2.getCountryCode() == n.getCountryCode()) {
        		return phoneUtils.format(n2, PhoneNumberFormat.E164);
        	}
        }
        
        if(Objects.nonNull(first)) {
    		return phoneUtils.format(first, PhoneNumberFormat.E164);
        }

        throw new IllegalStateException("There are no phone numbers configured for voice calling.");
	}
	
	@Override
	public String validateNumber(String phoneNumber) throws NumberParseException {
		return validateNumber(phoneNumber, 
				config.getObject(PhoneVerificationConfiguration.class).getDefaultCountry());
	}

	@Override
	public void onApplicationStartup() {
		// Numbers are only checked, not rewritten to E.164; a parse or validity failure is
		// rethrown as a ValidationException.
		eventService.validate(User.class, (ObjectEvent<User> e)->{
			try {
				if(StringUtils.isNotBlank(e.getObject().getMobilePhone())) {
					validateNumber(e.getObject().getMobilePhone());
				}
				if(Objects.nonNull(e.getObject().getOtherTelephone())) {
					for(var p : e.getObject().getOtherTelephone()) {
						validateNumber(p);
					}
				}
			} catch (NumberParseException e1) {
				throw new ValidationException(e1.getMessage(), e1);
			}
		});
	}
}
