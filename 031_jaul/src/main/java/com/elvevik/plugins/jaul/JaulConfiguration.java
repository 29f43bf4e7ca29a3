/*
 * Declares a system-wide singleton settings entity for updates, shown on an "options" view. It
 * holds whether to update automatically, whether to check automatically, the release phase, the
 * branch, and a hidden deferral value. The automatic field is shown only while automaticCheck is
 * true. The branch field is rendered as a collection whose choices are loaded from the
 * update-branches endpoint.
 */
package com.elvevik.plugins.jaul;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;
import com.sshtools.jaul.Phase;

@ObjectDefinition(
	bundle = "jaul", 
	resourceKey = "jaul", 
	type = ObjectType.SINGLETON,
	system = true
)
@ObjectViews(
	@ObjectViewDefinition(
		value = "options", bundle = "jaul")
)
@ConfigurationItem(
	system = true,
	icon = "fa-cloud-download"
)
@GenerateEventTemplates(value = "jaul")
@ObjectDynamicField(
        field = "automatic",
        dependsOn = "automaticCheck", 
        dependsValue = "true"
)
public class JaulConfiguration extends SingletonUUIDEntity {
	
	private static final long serialVersionUID = -7608027441233694463L;

	public static final String RESOURCE_KEY = "jaul";
	
	public static final String UPDATES = "Updates";
	public static final String OPTIONS_VIEW = "options"; 
	
	@ObjectField(
		type = FieldType.BOOL, 
		view = OPTIONS_VIEW,
		defaultValue = "false",
		weight = 120
	)
	private boolean automatic;
	
	/**
	 * The Java initialiser matches the declared default of "true", so a freshly constructed
	 * instance also checks automatically.
	 */
	@ObjectField(
		type = FieldType.BOOL, 
		view = OPTIONS_VIEW,
		defaultValue = "true",
		weight = 110
	)
	private boolean automaticCheck = true;
	
	/**
	 * This field is hidden from the form. Because it is a boxed Long with no initialiser,
	 * getDeferUntil() can return null on an instance whose value was never set, even though the
	 * declared default is 0.
	 */
	@ObjectField(
		type = FieldType.LONG, 
		view = OPTIONS_VIEW,
		defaultValue = "0",
		weight = 100,
		hidden = true
	)
	private Long deferUntil;
	
	/**
	 * The form default is STABLE, but the field itself stays null until a value is assigned.
	 */
	@ObjectField(
		type = FieldType.ENUM, 
		view = OPTIONS_VIEW,
		defaultValue = "STABLE",
		weight = 130
	)
	private Phase phase;
	
	/**
	 * The meta url points at the controller's branch list. Selecting its "Default" entry stores an
	 * empty string here.
	 */
	@ObjectField(
		type = FieldType.TEXT, 
		view = OPTIONS_VIEW,
		weight = 140,
		meta = "url=/app/api/update-branches",
		renderer = FieldRenderer.COLLECTION
	)
	private String branch;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public boolean isAutomatic() {
		return automatic;
	}

	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	public boolean isAutomaticCheck() {
		return automaticCheck;
	}

	public void setAutomaticCheck(boolean automaticCheck) {
		this.automaticCheck = automaticCheck;
	}
	
	public Long getDeferUntil() {
		return deferUntil;
	}

	public void setDeferUntil(Long deferUntil) {
		this.deferUntil = deferUntil;
	}

	public Phase getPhase() {
		return phase;
	}

	public void setPhase(Phase updatePhase) {
		this.phase = updatePhase;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

}
