/*
 * Defines message content with schedule settings: a day number validated to 0–90, a business-day
 * flag, and a time of day kept as text. The annotations register it under the resource key
 * automatedMessage, place the three fields in the schedule view, and show them as the default
 * table columns.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.templates.MessageContent;

@ObjectDefinition(resourceKey = AutomatedMessage.RESOURCE_KEY, type = ObjectType.OBJECT, bundle = "automatedMessage")
@ObjectViewDefinition(value = "schedule", bundle = "automatedMessage")
@TableView(defaultColumns = {"sendDay", "sendTime", "onlyBusinessDay"})
public class AutomatedMessage extends MessageContent {

	private static final long serialVersionUID = 4617440409559829939L;
	public static final String RESOURCE_KEY = "automatedMessage";

	@ObjectField(type = FieldType.INTEGER, view = "schedule")
	@Validator(type = ValidationType.RANGE, value = "0-90")
	Integer sendDay;

	@ObjectField(type = FieldType.BOOL, view = "schedule")
	Boolean onlyBusinessDay;

	// Held as a String even though the field type is TIME, so any parsing of the time is left to
	// the code that reads it.
	@ObjectField(type = FieldType.TIME, view = "schedule")
	String sendTime;

	public Integer getSendDay() {
		return sendDay;
	}

	public void setSendDay(Integer sendDay) {
		this.sendDay = sendDay;
	}


	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	// Returns the constant rather than a field, so every instance reports the same key that the
	// annotation declares.
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getOnlyBusinessDay() {
		return onlyBusinessDay;
	}

	public void setOnlyBusinessDay(Boolean onlyBusinessDay) {
		this.onlyBusinessDay = onlyBusinessDay;
	}
	
	


}
