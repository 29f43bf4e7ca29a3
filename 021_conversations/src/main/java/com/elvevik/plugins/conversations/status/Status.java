/*
 * Defines a conversation status stored as a named collection entity, with badge color, StatusType
 * and priority grouped in one options view. The annotations set its table columns, with badgeColor
 * filled by a dynamic column from ConversationService, and add a menu entry shown only with the
 * statuses.read permission.
 */
package com.elvevik.plugins.conversations.status;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.conversations.ConversationService;

@ObjectDefinition(resourceKey = Status.RESOURCE_KEY, type = ObjectType.COLLECTION)
@TableView(defaultColumns = {"name", "type", "priority", "badgeColor"}, otherColumns = @DynamicColumn(resourceKey = "badgeColor", service = ConversationService.class))
@PageMenu(i18n = Status.RESOURCE_KEY + ".names",
        parent = "396aa758-214e-4398-9bc3-8cec29a478f9",
        icon = "fa-bars-progress", weight = 400, withPermission = Status.RESOURCE_KEY + ".read")
public class Status extends NamedUUIDEntity {

    private static final long serialVersionUID = 452915180173340493L;

    public static final String RESOURCE_KEY = "statuses";

    // View name shared by badgeColor, type and priority so they appear together.
    private static final String OPTIONS_VIEW = "ticketStatusOptions";

    @ObjectField(type = FieldType.TEXT, view = OPTIONS_VIEW, renderer = FieldRenderer.COLOR_CHOOSER)
    @Validator(type = ValidationType.REGEX, value="^#(?:[0-9a-fA-F]{3}){1,2}$")
    String badgeColor;

    @ObjectField(type = FieldType.ENUM, view = OPTIONS_VIEW)
    StatusType type;

    // Validated to 0 through 9999, with a default value of 0.
    @ObjectField(type = FieldType.INTEGER, defaultValue = "0", view = OPTIONS_VIEW)
    @Validator(type = ValidationType.RANGE, value="0-9999")
    Integer priority;

    // Hidden from forms; it is only reachable through its getter and setter.
    @ObjectField(type = FieldType.INTEGER, hidden = true)
    Integer migrationId;

    public Integer getMigrationId() {
        return migrationId;
    }

    public void setMigrationId(Integer migrationId) {
        this.migrationId = migrationId;
    }

    public String getBadgeColor() {
        return badgeColor;
    }

    public void setBadgeColor(String badgeColor) {
        this.badgeColor = badgeColor;
    }

    public StatusType getType() {
        return type;
    }

    public void setType(StatusType type) {
        this.type = type;
    }

    public Integer getPriority() {
        // A null priority reads as 0, matching the field's declared default.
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
