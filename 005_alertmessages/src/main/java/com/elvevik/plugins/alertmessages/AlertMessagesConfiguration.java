/*
 * Holds the singleton settings that decide which alert levels get reported and where the summary
 * goes. RESOURCE_KEY also names the view bundle, the event templates, the task's bundle and the
 * i18n bundle that AlertMessagesServiceImpl formats its message texts from. All four fields sit in
 * the single options view.
 */
package com.elvevik.plugins.alertmessages;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(resourceKey = AlertMessagesConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViews(
		@ObjectViewDefinition(value = AlertMessagesConfiguration.OPTIONS_VIEW, bundle = AlertMessagesConfiguration.RESOURCE_KEY)
)
@ConfigurationItem(system = true,icon = "fa-bullhorn")
@GenerateEventTemplates(AlertMessagesConfiguration.RESOURCE_KEY)
public class AlertMessagesConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -6919474537708144476L;

	/**
	 * Shared key: the object's resource key, the options view bundle and the bundle used to format
	 * every alert message.
	 */
	public static final String RESOURCE_KEY = "alertMessages";
	public static final String OPTIONS_VIEW = "options";
	
	/**
	 * When true, checkAlerts collects ERROR alerts; this and warningAlerts both default to false,
	 * so nothing is sent until at least one is switched on.
	 */
	@ObjectField(type = FieldType.BOOL, view = OPTIONS_VIEW, defaultValue = "false", weight = 100, renderer = FieldRenderer.CHECKBOX)
	private boolean errorAlerts;
	
	/**
	 * When true, checkAlerts collects WARNING alerts alongside any errors.
	 */
	@ObjectField(type = FieldType.BOOL, view = OPTIONS_VIEW, defaultValue = "false", weight = 200, renderer = FieldRenderer.CHECKBOX)
	private boolean warningAlerts;
	
	/**
	 * Selects the SMS or EMAIL branch in checkAlerts; unlike the two flags it has no default
	 * value.
	 */
	@ObjectField(type = FieldType.ENUM, view = OPTIONS_VIEW, weight = 300)
	private AlertMessageType messageType;
	
	/**
	 * Destination handed to the SMS service or used as the sole email recipient, depending on
	 * messageType; checkAlerts also skips delivery when it is blank.
	 */
	@ObjectField(type = FieldType.TEXT, view = OPTIONS_VIEW, weight = 400)
	@Validator(type = ValidationType.REQUIRED)
	private String address;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	
	public AlertMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(AlertMessageType messageType) {
		this.messageType = messageType;
	}

	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public boolean isErrorAlerts() {
		return errorAlerts;
	}


	public void setErrorAlerts(boolean errorAlerts) {
		this.errorAlerts = errorAlerts;
	}


	public boolean isWarningAlerts() {
		return warningAlerts;
	}


	public void setWarningAlerts(boolean warningAlerts) {
		this.warningAlerts = warningAlerts;
	}
	
}
