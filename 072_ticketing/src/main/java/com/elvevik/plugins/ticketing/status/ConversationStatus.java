/*
 * Named entity for one conversation status, holding its kind from ConversationStatusType, a badge
 * colour in hex notation and an integer priority. Field annotations declare how each value is
 * typed, validated and shown, and colour, type and priority are grouped under one options view.
 * getResourceKey returns the same key that the class-level definition uses.
 */
package com.elvevik.plugins.ticketing.status;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = ConversationStatus.RESOURCE_KEY, type = ObjectType.COLLECTION)
@TableView(defaultColumns = { "name", "type", "priority", "badgeColor"})
public class ConversationStatus extends NamedUUIDEntity {
    private static final long serialVersionUID = 452915180173340493L;

    public static final String RESOURCE_KEY = "conversationStatus";
    // Shared view name that groups the colour, type and priority fields.
    private static final String OPTIONS_VIEW = "conversationStatusOptions";

    // The pattern accepts a hash followed by exactly three or six hex digits. So "#fa0" and
    // "#FFAA00" pass, while "#ffaa" and "fa0" fail.
    @ObjectField(type = FieldType.TEXT)
    @ObjectView(value = OPTIONS_VIEW, renderer = FieldRenderer.COLOR_CHOOSER)
    @Validator(type = ValidationType.REGEX, value = "^#(?:[0-9a-fA-F]{3}){1,2}$")
    String badgeColor;

    @ObjectField(type = FieldType.ENUM)
    @ObjectView(OPTIONS_VIEW)
    ConversationStatusType type;

    // Values outside 0 to 9999 fail the range validator.
    @ObjectField(type = FieldType.INTEGER, defaultValue = "0")
    @ObjectView(OPTIONS_VIEW)
    @Validator(type = ValidationType.RANGE, value = "0-9999")
    Integer priority;

    public String getBadgeColor() {
        return badgeColor;
    }

    public void setBadgeColor(String badgeColor) {
        this.badgeColor = badgeColor;
    }

    public ConversationStatusType getType() {
        return type;
    }

    public void setType(ConversationStatusType type) {
        this.type = type;
    }

    // A null priority reads as 0, matching the declared default, so callers never receive null
    // from this getter.
    public Integer getPriority() {
        return priority == null ? 0 : priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

}
