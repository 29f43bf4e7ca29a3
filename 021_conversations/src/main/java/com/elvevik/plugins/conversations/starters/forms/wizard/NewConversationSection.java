/*
 * Final wizard section (weight 100) that collects a PublicComment and turns it into a new
 * conversation. processSection renders the comment form, and hides the starter's ignored fields
 * when the session starter is a ContactWizardStarter. processReview adds the entered comment to
 * the review. finish combines the session starter, the comment saved for this section and the
 * CRMUser that UserSection stored in the state, then creates the conversation with
 * CommentSource.FORM.
 */
package com.elvevik.plugins.conversations.starters.forms.wizard;

import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.CommentSource;
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.ContactWizardStarter;
import com.elvevik.plugins.crm.accounts.CRMUser;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class NewConversationSection extends ContactWizardSection {

    @Autowired
    private ConversationService conversationService;

    public NewConversationSection() {
        super("conversationStarters", 100);
    }

    @Override
    public void processReview(Document document, WizardState state) {
        super.processReview(document, state);
        renderObjectReview(document, state);
    }

    @Override
    protected void processSection(Document document, Element element, Page page) throws IOException {
        super.processSection(document, element, page);

        ConversationStarter starter = (ConversationStarter) Request.get().getSession().getAttribute(ContactWizard.STARTER_ATTRIBUTE);
        // Pattern matching binds the starter as form only when it is a ContactWizardStarter; any
        // other starter type gets the full field set.
        if(starter instanceof ContactWizardStarter form) {
            renderObjectSection(document, PublicComment.RESOURCE_KEY, form.ignoredFields());
        } else {
            renderObjectSection(document, PublicComment.RESOURCE_KEY);
        }
    }

    @Override
    public void finish(WizardState state) {

        ConversationStarter starter = (ConversationStarter) Request.get().getSession().getAttribute(ContactWizard.STARTER_ATTRIBUTE);
        PublicComment comment = (PublicComment) state.getObject(this);
        // This user comes from UserSection.finish, so that section has to finish before this one.
        User user = state.getObject(CRMUser.class);

        // The starter's queue and topic route the conversation. The comment's HTML is passed for
        // both text arguments, and the attachment collection is copied into an array.
        conversationService.createConversation(
            starter,
            starter.getQueue(),
            starter.getTopic(),
            user,
            CommentSource.FORM,
            comment.getSubject(),
            comment.getHtmlText(),
            comment.getHtmlText(),
            "",
            "",
            false,
            comment.getAttachments().toArray(new FileAttachment[0]));

    }
}
