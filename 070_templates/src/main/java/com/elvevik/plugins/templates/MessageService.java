package com.elvevik.plugins.templates;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.utils.ITokenResolver;

import java.util.Collection;

import org.springframework.stereotype.Service;

/**
 * Sends messages made from templates: the template of that id, filled from the resolver, mailed to
 * the recipients.
 *
 * @throws com.elvevik.api.entity.ObjectNotFoundException (all sendMessage by id) where there is no
 *         template of that id
 */
@Service
public class MessageService {

	public void sendMessage(String messageId, ITokenResolver resolver, RecipientHolder recipient,
			EmailAttachment... attachments) {
		throw new UnsupportedOperationException("Not yet written");
	}

	public void sendMessage(String messageId, ITokenResolver resolver, Collection<RecipientHolder> recipients,
			EmailAttachment... attachments) {
		throw new UnsupportedOperationException("Not yet written");
	}

	public void sendMessage(String messageId, RecipientHolder replyTo, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, EmailAttachment... attachments) {
		throw new UnsupportedOperationException("Not yet written");
	}

	public void sendMessage(String messageId, Tenant tenant, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, EmailAttachment... attachments) {
		throw new UnsupportedOperationException("Not yet written");
	}

	public void sendMessage(String messageId, Tenant tenant, RecipientHolder replyTo, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, EmailAttachment... attachments) {
		throw new UnsupportedOperationException("Not yet written");
	}

	public void sendMessage(String messageId, Tenant tenant, ITokenResolver resolver, String email, String name) {
		throw new UnsupportedOperationException("Not yet written");
	}

	/**
	 * Sends that content (not a stored template); html tells whether its text is HTML.
	 */
	public void sendMessage(MessageContent message, Tenant tenant, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, boolean html, String replyToName, String replyToEmail,
			EmailAttachment... attachments) {
		throw new UnsupportedOperationException("Not yet written");
	}

	/**
	 * Frames the messages this thread sends in that HTML template until clearOverrideTemplate.
	 */
	public void setOverrideTemplate(HTMLTemplate template) {
		throw new UnsupportedOperationException("Not yet written");
	}

	public void clearOverrideTemplate() {
		throw new UnsupportedOperationException("Not yet written");
	}

	/**
	 * Sends the messages of this thread through the cloud messaging service until
	 * disableCloudService.
	 */
	public void enableCloudService() {
		throw new UnsupportedOperationException("Not yet written");
	}

	public void disableCloudService() {
		throw new UnsupportedOperationException("Not yet written");
	}
}
