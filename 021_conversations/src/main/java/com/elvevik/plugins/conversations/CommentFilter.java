/*
 * Describes a named filter for comments as an entity holding an editable script and a rejection
 * reason. The table shows only the name column by default, and a dynamic field "rejectMessage" is
 * tied to the value REJECT of an "action" field.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.templates.ObjectDynamicField;

@ObjectDefinition(resourceKey=CommentFilter.RESOURCE_KEY)
@TableView(defaultColumns = {"name"})
@ObjectDynamicField(field = "rejectMessage", dependsOn = "action", dependsValue = "REJECT")
public class CommentFilter extends NamedUUIDEntity {

	private static final long serialVersionUID = -5662491554937510090L;
	public static final String RESOURCE_KEY = "commentFilters";

	// Shown in the form with a Java editor renderer.
	@ObjectField(type = FieldType.TEXT_AREA, renderer = FieldRenderer.JAVA_EDITOR)
	String script;
	
	@ObjectField(type = FieldType.TEXT_AREA)
	String rejectionReason;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getRejectionReason() {
		return rejectionReason;
	}

	public void setRejectionReason(String rejectionReason) {
		this.rejectionReason = rejectionReason;
	}


}
