/*
 * Entity for one reply on a ticket. It holds the reply's HTML and raw forms, its source, whether
 * it is public, who wrote it and any uploaded files. The two body getters are kept out of JSON.
 * getHtmlAvailable and getRawAvailable report whether each body has content, and getCreatedDateUTC
 * gives a display-formatted creation time.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.files.FileAttachment;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@ObjectDefinition(resourceKey = Comment.RESOURCE_KEY, type = ObjectType.OBJECT)
public class Comment extends AbstractUUIDEntity {

    private static final long serialVersionUID = 1323849602542412437L;

    public static final String RESOURCE_KEY = "comments";

    @ObjectField(type = FieldType.ENUM)
    CommentSource source;

    @ObjectField(type = FieldType.TEXT_AREA)
    String htmlText;

    @ObjectField(type = FieldType.TEXT_AREA)
    String rawSource;

    @ObjectField(type = FieldType.BOOL)
    Boolean publicComment;

    @ObjectField(type = FieldType.OBJECT_REFERENCE)
    User responder;

    /**
     * Starts as an empty set, so getUploads returns a set until setUploads is called. setUploads
     * swaps in the caller's reference rather than copying into this set.
     */
    @ObjectField(type = FieldType.OBJECT_REFERENCE)
    Set<FileAttachment> uploads = new HashSet<>();

    @JsonIgnore
    public String getHtmlText() {
        return htmlText;
    }

    /**
     * Uses the pattern "EEE, d MMM yyyy HH:mm z": short day name, day, short month, four-digit
     * year, 24-hour time and zone name. The zone is whatever Utils.formatDate applies.
     */
    public String getCreatedDateUTC() {
        return Utils.formatDate(getCreated(), "EEE, d MMM yyyy HH:mm z");
    }

    public void setHtmlText(String commentText) {
        this.htmlText = commentText;
    }

    /**
     * True only when the HTML body is non-null and holds at least one non-whitespace character. An
     * empty or space-only body counts as unavailable.
     */
    public boolean getHtmlAvailable() {
        return StringUtils.isNotBlank(getHtmlText());
    }

    /**
     * Same blank test as getHtmlAvailable, applied to the raw source.
     */
    public boolean getRawAvailable() {
        return StringUtils.isNotBlank(getRawSource());
    }

    public Boolean getPublicComment() {
        return publicComment;
    }

    public void setPublicComment(Boolean publicComment) {
        this.publicComment = publicComment;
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

    public Set<FileAttachment> getUploads() {
        return uploads;
    }

    public void setUploads(Set<FileAttachment> uploads) {
        this.uploads = uploads;
    }

    @JsonIgnore
    public String getRawSource() {
        return this.rawSource;
    }

    public void setRawSource(String source) {
        rawSource = source;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }
}
