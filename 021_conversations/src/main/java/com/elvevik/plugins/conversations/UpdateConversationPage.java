/*
 * Update view of one conversation, built on ConversationPage. beforeProcess loads the conversation
 * by the uuid field after the parent's setup, then requires read permission on conversations,
 * redirecting to the conversation-view page otherwise. The overridden getters supply the parent
 * with the subject, UUID, the conversation's comments and the UPDATE field scope. They also expose
 * the conversation as an AbstractObject through ObjectService.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.ui.ObjectPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = { "conversation-update/{uuid}" })
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils", "elvevik-forms" })
@PageProcessors(extensions = { "i18n" })
public class UpdateConversationPage extends ConversationPage implements ObjectPage {

	@Autowired
	private TenantAwareObjectDatabase<Conversation> conversationDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Comment> commentDatabase;
	
	@Autowired
	private ObjectService objectService;
	
	@Autowired
	private PermissionService permissionService;
	
	// Named like the {uuid} path segment; this class reads it but never assigns it.
	String uuid;
	
	// Set in beforeProcess; every getter below dereferences it, so they depend on beforeProcess
	// having run first.
	Conversation conversation;

	@Override
	public String getUri() {
		return "conversation-update";
	}
	
	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
				
		// The parent's processing runs before the lookup and the permission check.
		super.beforeProcess(uri, request, response);
		this.conversation = conversationDatabase.get(uuid, Conversation.class);
		
		/**
		 * Permissions check
		 */
		try {
			permissionService.assertRead("conversations");
		} catch(AccessDeniedException e) {
			// AccessDeniedException becomes a redirect to the conversation-view page for the same
			// uuid, instead of an error.
			throw new UriRedirect("/app/ui/conversation-view/" + uuid);
		}
		
	}

	@Override
	protected String getSubjectValue() {
		return conversation.getSubject();
	}
	
	@Override
	protected String getConversationUUID() {
		return conversation.getUuid();
	}

	@Override
	protected Collection<Comment> getComments() {		
		// Unlike ConversationReviewPage, this query has no privateComment filter, so comments of
		// either kind are returned.
		return commentDatabase.searchObjects(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()));
	}

	@Override
	public AbstractObject getObject() {
		return objectService.toAbstractObject(conversation);
	}
	
	@Override
	protected FieldView getScope() {
		return FieldView.UPDATE;
	}

	@Override
	public Conversation getConversation() {
		return conversation;
	}
}
