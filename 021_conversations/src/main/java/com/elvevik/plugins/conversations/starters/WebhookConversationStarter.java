/*
 * A starter type that carries a shared secret and a list of allowed IP addresses or ranges, each
 * shown in its own form view. It has no subject of its own, and it reports its own resource key so
 * that row filters can tell it apart.
 */
package com.elvevik.plugins.conversations.starters;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;

import java.util.Collection;

@ObjectDefinition(resourceKey = WebhookConversationStarter.RESOURCE_KEY, bundle = ConversationStarter.RESOURCE_KEY)
@GenerateEventTemplates
public class WebhookConversationStarter extends ConversationStarter {

	public static final String RESOURCE_KEY = "webhookConversationStarter";
	private static final long serialVersionUID = 4849179710689520023L;
	
	/**
	 * Marked for automatic encryption. The view name is written as a literal rather than
	 * WEBHOOK_VIEW, so both must change together.
	 */
	@ObjectField(type = FieldType.TEXT, options = FieldOptions.AUTOMATIC_ENCRYPTION,
			view = "webhookView")
	String secret;

	/**
	 * There is no starter-defined subject.
	 */
	@Override
	public String getSubject() {
		return null;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	/**
	 * Each entry is checked against IPv4, IPv6, IPv4 CIDR and IPv6 CIDR validators, so single
	 * addresses and ranges are both declared as accepted forms.
	 */
	@ObjectField(type = FieldType.TEXT, view=IP_VIEW)
	@Validators( { @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6), 
		@Validator(type = ValidationType.CIDR_V4), @Validator(type = ValidationType.CIDR_V6) })
	Collection<String> ipAddresses;

	public Collection<String> getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(Collection<String> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
	
	/**
	 * Static constants, so the annotation on ipAddresses can reference them even though they are
	 * declared further down.
	 */
	public static final String IP_VIEW = "ipView";
	public static final String WEBHOOK_VIEW = "webhookView";

}
