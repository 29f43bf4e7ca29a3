/*
 * Defines a stored ticket status as a named, UUID-keyed collection object whose badge colour,
 * category and priority are shown as table columns and grouped into one options view. Callers read
 * priority through a getter that never returns null.
 */
package com.elvevik.plugins.ticketing.status;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@TableView(
	defaultColumns = { "name", "type", "priority", "badgeColor" }
)
@ObjectDefinition(
	resourceKey = TicketStatusResource.RESOURCE_KEY,
	type = ObjectType.COLLECTION
)
public class TicketStatusResource extends NamedUUIDEntity {

	private static final long serialVersionUID = 452915180173340493L;

	public static final String RESOURCE_KEY = "ticketStatus";
	
	private static final String OPTIONS_VIEW = "ticketStatusOptions";
	
	// Accepts '#' followed by exactly three or six hex digits, such as #f00 or #1A2B3C, so a
	// colour name or an eight-digit value fails.
	@ObjectField(type = FieldType.TEXT)
	@ObjectView(OPTIONS_VIEW)
	@Validator(type = ValidationType.REGEX, value = "^#(?:[0-9a-fA-F]{3}){1,2}$")
	String badgeColor;

	@ObjectField(type = FieldType.ENUM)
	@ObjectView(OPTIONS_VIEW)
	TicketStatusType type;
	
	// The field stays null until it is set, and the validator allows 0 to 9999 inclusive.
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

	public TicketStatusType getType() {
		return type;
	}

	public void setType(TicketStatusType type) {
		this.type = type;
	}
	
	// Maps an unset priority to 0 so callers can unbox the result without a null check.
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
