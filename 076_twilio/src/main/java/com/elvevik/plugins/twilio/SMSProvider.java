/*
 * Stores the single configuration record for Twilio messaging and voice calls: an enabled flag,
 * account credentials, a messaging service id, an optional sender id and a collection of phone
 * numbers. The annotations register it as a singleton object with one view that groups the Twilio
 * fields, and list it as a system configuration page. TwilioMessagingProvider and
 * TwilioPhoneProvider read it through a singleton object database each time they act.
 */
package com.elvevik.plugins.twilio;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

import java.util.Collection;

/**
 * SINGLETON type means one shared record, which the providers fetch with
 * getObject(SMSProvider.class).
 */
@ObjectDefinition(resourceKey = SMSProvider.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViews({
		@ObjectViewDefinition(value = SMSProvider.TWILLO_VIEW, bundle = SMSProvider.RESOURCE_KEY),
})
@ConfigurationItem(resourceKey = SMSProvider.RESOURCE_KEY, icon = "fa-sms", path = "/app/ui/config/smsProvider", system = true)
public class SMSProvider extends SingletonUUIDEntity {

	private static final long serialVersionUID = -5009396899278716387L;
	
	// The same key names the object definition, the view bundle, the configuration item and
	// getResourceKey, so changing it here changes all four.
	public static final String RESOURCE_KEY = "smsProvider";
	public static final String TWILLO_VIEW = "twillo";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// Declared default of false, so both providers' isEnabled report off until this is switched
	// on.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean enabled;
	
	// The account SID, auth token and messaging service SID are encrypted automatically and are
	// passed to Twilio for every SMS and call.
	@ObjectField(type = FieldType.TEXT, view = TWILLO_VIEW, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String accountSid;
	
	@ObjectField(type = FieldType.TEXT, view = TWILLO_VIEW, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String authToken;
	
	@ObjectField(type = FieldType.TEXT, view = TWILLO_VIEW, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String messageServiceSid;
	
	// Left blank, the SMS goes out without an explicit sender and the messaging service picks one.
	@ObjectField(type = FieldType.TEXT, view = TWILLO_VIEW)
	String senderId;
	
	// Caller-ID candidates for voice calls; TwilioPhoneProvider asks the verification service for
	// the one nearest the dialled number.
	@ObjectField(type = FieldType.TEXT, view = TWILLO_VIEW)
	Collection<String> phoneNumbers;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getAccountSid() {
		return accountSid;
	}

	public void setAccountSid(String accountSid) {
		this.accountSid = accountSid;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getMessageServiceSid() {
		return messageServiceSid;
	}

	public void setMessageServiceSid(String messageServiceSid) {
		this.messageServiceSid = messageServiceSid;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public Collection<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(Collection<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}
}
