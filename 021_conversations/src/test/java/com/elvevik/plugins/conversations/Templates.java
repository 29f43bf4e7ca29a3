package com.elvevik.plugins.conversations;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.plugins.templates.MessageTemplate;

/**
 * The message templates the helpdesk mails with, stored as an administrator would: subject
 * "#<ticket number> <subject>", text the subject.
 */
class Templates {

	@SuppressWarnings("unchecked")
	static void store() {
		TenantAwareObjectDatabase<MessageTemplate> templates = App.bean(TenantAwareObjectDatabase.class);
		for (var id : new String[] { ConversationServiceImpl.MESSAGE_REQUESTER_NEW_TICKET, ConversationServiceImpl.MESSAGE_QUEUE_NEW_TICKET,
				ConversationServiceImpl.MESSAGE_REQUESTER_NEW_COMMENT, ConversationServiceImpl.MESSAGE_QUEUE_NEW_COMMENT,
				ConversationServiceImpl.MESSAGE_REQUESTER_TICKET_CLOSED }) {
			var template = new MessageTemplate();
			template.setUuid(id);
			template.setSubject("#${ticketId} ${ticketSubject}");
			template.setHtmlText("${ticketSubject}");
			templates.saveOrUpdate(template);
		}
	}
}
