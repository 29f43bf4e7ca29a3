/*
 * Stores one comment of a conversation as an annotated entity, with its body kept in three text
 * forms (HTML, original and translated) beside flags, a responder and attachments. Plain getters
 * and setters carry the state, and a few derived getters give other views of the same fields:
 * creation date, formatted date, HTML presence, public flag, and the aliases getUploads and
 * getCommentText. Three fields carry a REQUIRED validator: conversation, htmlText and responder.
 */
package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.Index;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * A comment within a conversation. Some of these comments are public facing
 * and some are private.
 * <p>
 * All comments may be accompanied by various file attachments.
 *
 */
@ObjectDefinition(resourceKey = Comment.RESOURCE_KEY, type=ObjectType.OBJECT,bundle="conversations",requiresPermission = false)
@Index(columns = { "migrationId"})
@GenerateEventTemplates
public class Comment extends AbstractUUIDEntity {
	
	private static final long serialVersionUID = 1323849602542412437L;

	// Also used by the class annotation and returned by getResourceKey, so the one constant keeps
	// both in step.
	public static final String RESOURCE_KEY = "comments";

	// Required link to the owning conversation record under the "conversations" resource key.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, hidden = true, references = "conversations", options = FieldOptions.CASCADE_ON_DELETED_REFERENCE  )
	@Validator(type = ValidationType.REQUIRED)
	private UUIDReference conversation;
	
	@ObjectField(type = FieldType.ENUM, hidden = true)
	private CommentSource source;
	
	// Main comment body and the only text field marked for the text index; the other two text
	// forms are hidden.
	@ObjectField(type = FieldType.TEXT_AREA, textIndex = true, meta = "decorate=false", renderer = FieldRenderer.MARKDOWN_EDITOR)
	@Validator(type = ValidationType.REQUIRED)
	private String htmlText;

	@ObjectField(type = FieldType.TEXT_AREA, hidden = true)
	private String originalText;

	@ObjectField(type = FieldType.TEXT_AREA, hidden = true)
	private String translatedText;

	// Starts FALSE, so a new comment reads as public through getPublicComment until set otherwise.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", renderer = FieldRenderer.CHECKBOX)
	private Boolean privateComment = Boolean.FALSE;

	@ObjectField(type = FieldType.BOOL, hidden = true)
	private Boolean finalComment = Boolean.FALSE;
	
	@ObjectField(type = FieldType.BOOL, hidden = true)
	private Boolean processed = Boolean.FALSE;

	@ObjectField(type = FieldType.BOOL, hidden = true)
	private Boolean suggested = Boolean.FALSE;

	// Primitive int, unlike the Boolean flags, so it reads 0 when never set and cannot be null.
	@ObjectField(type = FieldType.INTEGER, hidden = true, defaultValue = "0")
	private int confidence;

	@ObjectField(type = FieldType.TEXT_AREA, hidden = true)
	private String rationale;

	@ObjectField(type = FieldType.BOOL, hidden = true)
	private Boolean edited = Boolean.FALSE;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, hidden = true, references = "statuses")
	private UUIDReference commentStatus;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, hidden = true, references = "users")
	@Validator(type = ValidationType.REQUIRED)
	private User responder;
	
	// Starts as an empty list so getAttachments and getUploads do not return null on a new
	// comment.
	@ObjectField(type = FieldType.ATTACHMENT, references = "fileAttachments", options = FieldOptions.CASCADE_DELETE, meta = "decorate=false")
	private Collection<FileAttachment> attachments = new ArrayList<>();
	

	// Backs the migrationId index declared on the class.
	@ObjectField(type = FieldType.INTEGER, hidden = true)
	private Integer migrationId;
	
	// Same value as getCreated, exposed under a second property name.
	public Date getCreateDate() {
		return getCreated();
	}
	
	public UUIDReference getConversation() {
		return conversation;
	}
	public void setConversation(UUIDReference conversation) {
		this.conversation = conversation;
	}
	
	// Hidden from Jackson under this name; getCommentText returns the same value under
	// "commentText".
	@JsonIgnore
	public String getHtmlText() {
		return htmlText;
	}
	
	// Formats the creation time as day name, day, month, year, hours:minutes and zone; which zone
	// is used is up to Utils.formatDate.
	public String getCreatedDateUTC() {
		return Utils.formatDate(getCreated(), "EEE, d MMM yyyy HH:mm z");
	}
	public void setHtmlText(String commentText) {
		this.htmlText = commentText;
	}
	
	// False for null, empty or whitespace-only text, as StringUtils.isNotBlank decides.
	public boolean getHtmlAvailable() {
		return StringUtils.isNotBlank(getHtmlText());
	}

	public Boolean getPrivateComment() {
		return privateComment;
	}

	// Negates the stored flag by unboxing it, so a null set through setPrivateComment throws
	// NullPointerException here and in isPublicComment.
	public Boolean getPublicComment() {
		return !getPrivateComment();
	}

	public Boolean isPublicComment() {
		return !getPrivateComment();
	}

	public void setPrivateComment(Boolean publicComment) {
		this.privateComment = publicComment;
	}

	public User getResponder() {
		return responder;
	}

	public void setResponder(User responder) {
		this.responder = responder;
	}

	public CommentSource getSource() {
		return source;
	}

	public void setSource(CommentSource source) {
		this.source = source;
	}
	
	// Returns the stored collection itself, not a copy; getUploads returns the same object.
	public Collection<FileAttachment> getAttachments() {
		return attachments;
	}

	public Collection<FileAttachment> getUploads() {
		return attachments;
	}
	
	// Keeps the caller's collection as is, so later changes to it show on this comment.
	public void setAttachments(Collection<FileAttachment> uploads) {
		this.attachments = uploads;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Integer getMigrationId() {
		return migrationId;
	}

	public void setMigrationId(Integer migrationId) {
		this.migrationId = migrationId;
	}

	public String getCommentText() {
		return getHtmlText();
	}

	public Boolean getFinalComment() {
		return finalComment;
	}

	public void setFinalComment(Boolean finalComment) {
		this.finalComment = finalComment;
	}

	public UUIDReference getCommentStatus() {
		return commentStatus;
	}

	public void setCommentStatus(UUIDReference commentStatus) {
		this.commentStatus = commentStatus;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}

	public Boolean getEdited() {
		return edited;
	}

	public void setEdited(Boolean edited) {
		this.edited = edited;
	}

	public String getTranslatedText() {
		return translatedText;
	}

	public void setTranslatedText(String translatedText) {
		this.translatedText = translatedText;
	}

	public Boolean getSuggested() {
		return suggested;
	}

	public void setSuggested(Boolean suggested) {
		this.suggested = suggested;
	}

	public int getConfidence() {
		return confidence;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}

	public String getRationale() {
		return rationale;
	}

	public void setRationale(String rationale) {
		this.rationale = rationale;
	}
}
