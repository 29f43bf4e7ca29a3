/*
 * Holds the comment a visitor enters in the contact wizard, described to the template framework
 * through @ObjectDefinition and per-field annotations. Its fields are a required plain-text
 * subject, an HTML body edited with a text editor and shown in the wizard summary, and file
 * attachments deleted in cascade with the comment.
 */
package com.elvevik.plugins.conversations.starters.forms.wizard;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;

@ObjectDefinition(resourceKey = PublicComment.RESOURCE_KEY, type = ObjectType.OBJECT, bundle = "conversations")
public class PublicComment extends AbstractUUIDEntity {

    private static final long serialVersionUID = -1565126853675072198L;

    public static final String RESOURCE_KEY = "publicComment";

    @ObjectField(type=FieldType.TEXT)
    @Validator(type = ValidationType.REQUIRED)
    private String subject;

    @ObjectField(type=FieldType.TEXT_AREA, options = FieldOptions.SHOW_IN_WIZARD_SUMMARISE, renderer = FieldRenderer.TEXT_EDITOR)
    private String htmlText;

    /**
     * Starts as an empty list, so callers such as NewConversationSection can call toArray without
     * a null check unless setAttachments is given null.
     */
    @ObjectField(type=FieldType.ATTACHMENT, references = "fileAttachments", options = { FieldOptions.CASCADE_DELETE } )
    private Collection<FileAttachment> attachments = new ArrayList<>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHtmlText() {
        return htmlText;
    }

    /**
     * The pattern gives weekday, day, abbreviated month, four-digit year, 24-hour time and a zone
     * name; the zone applied depends on Utils.formatDate.
     */
    public String getCreatedDateUTC() {
        return Utils.formatDate(getCreated(), "EEE, d MMM yyyy HH:mm z");
    }

    public void setHtmlText(String commentText) {
        this.htmlText = commentText;
    }

    public Collection<FileAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(Collection<FileAttachment> uploads) {
        this.attachments = uploads;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }
}
