/*
 * Shows one conversation read-only at conversation-view/{uuid}. beforeProcess loads the
 * conversation by its uuid and runs the access check first. The loaded conversation is kept in a
 * field, and the getters that ConversationPage calls while rendering read it, so they depend on
 * beforeProcess having run. Only non-private comments are listed. If the rendered page has a
 * comments form, documentComplete adds a form-action policy and a CSRF token to it.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.ObjectPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "conversation-view/{uuid}")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils", "elvevik-forms"})
@PageProcessors(extensions = { "i18n" })
public class ViewConversationPage extends ConversationPage implements ObjectPage {

    @Autowired
    private TenantAwareObjectDatabase<Conversation> conversationDatabase;
    
    @Autowired
    private TenantAwareObjectDatabase<Comment> commentDatabase;

    @Autowired
    private ObjectService objectService;
    
    @Autowired
    private TemplateService templateService;

    @Autowired
    private ConversationService conversationService;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private CustomerService customerService;

    
    // Key that beforeProcess looks up in conversationDatabase.
    String uuid;
    // Filled in by beforeProcess and read by every getter below, so none of them may be called
    // before it.
    Conversation conversation;
    
    @Override
    public String getUri() {
        return "conversation-view";
    }
    
    @Override
    protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
        // Base setup runs before the conversation is loaded and checked.
        super.beforeProcess(uri, request, response);
        
        conversation = conversationDatabase.get(uuid, Conversation.class);
        // Runs before any content getter, so each refusal happens before rendering starts.
        enforceAccess(conversation);
    }

    private void enforceAccess(Conversation conversation) {
        // Moderators, the requestor and cc, users of the conversation's customer (as listed on
        // user-conversations) and readers of all conversations; anyone else is refused.
        var user = getCurrentUser();
        // Any one of these three direct relations is enough to grant access, with no further
        // checks.
        if(conversationService.isModerator(conversation, user)
                || user.equals(conversation.getRequestor())
                || conversation.getCc().contains(user)) {
            return;
        }
        // The pattern variable applies only to CRM users, and a conversation with no customer
        // skips the related-customers lookup.
        if(user instanceof CRMUser crmUser && Objects.nonNull(conversation.getCustomer())
                && customerService.relatedCustomers(crmUser).contains(conversation.getCustomer())) {
            return;
        }
        // The final fallback: permissionService.assertRead on "conversations" decides the
        // remaining cases.
        permissionService.assertRead("conversations");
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
        // Both fields must match, so comments flagged private are left out of this read-only view.
        return commentDatabase.searchObjects(
                Comment.class, 
                SearchField.eq("conversation.uuid", conversation.getUuid()),
                SearchField.eq("privateComment", false));
    }

	@Override
	public AbstractObject getObject() {
		return objectService.toAbstractObject(conversation);
	}

	@Override
	protected FieldView getScope() {
		// READ scope, so fields are shown for viewing rather than editing.
		return FieldView.READ;
	}

	@Override
	public Conversation getConversation() {
		return conversation;
	}
	
	@Override
	protected void documentComplete(Document document) throws FileNotFoundException, IOException {
		super.documentComplete(document);
		
		// Matches the form by its jad:resourceKey attribute; selectFirst returns null when no such
		// element exists.
		Element form = document.selectFirst(".elvevikForm[jad:resourceKey='comments']");
		if(Objects.nonNull(form)) {
			// The CSP form-action 'self' directive limits where the page's forms may submit to the
			// page's own origin.
			sessionUtils.addContentSecurityPolicy(Request.response(), "form-action", "self");
			sessionUtils.setupFormCSRFToken(Request.get(), templateService.get("comments"), form);
		}
	}
}
