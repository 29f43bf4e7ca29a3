package com.elvevik.plugins.templates;

import com.elvevik.api.template.ObjectDefinition;

/**
 * A stored message whose UUID is the id MessageService.sendMessage is given; kept per tenant, and
 * those of the system tenant serve every tenant that has none of its own.
 */
@ObjectDefinition(resourceKey = MessageTemplate.RESOURCE_KEY)
public class MessageTemplate extends MessageContent {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "messageTemplates";
}
