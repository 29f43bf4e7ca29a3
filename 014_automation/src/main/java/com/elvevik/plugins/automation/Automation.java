/*
 * Defines the stored automation record: a named, assignable UUID entity holding its input
 * parameters, the ordered list of tasks to run, and three hidden webhook flags. The class
 * annotations show it as a collection-type object whose table lists only the name, and give it a
 * menu entry and three table actions. Row actions open run and update pages with the row's {uuid}
 * filled in, and the table-level action opens the automation wizard. Generic create and update
 * forms are switched off, so creation goes through the wizard action instead.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.tasks.Task;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableAction.Target;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.ArrayList;
import java.util.Collection;

@ObjectDefinition(type = ObjectType.COLLECTION, resourceKey = "automations", updatable = false, creatable = false)
@TableView(defaultColumns = { "name" })
@PageMenu(bundle = "automations", icon = "fa-robot", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7")
@TableActions({
    // ROW actions take the selected row and substitute its uuid into the url, while the TABLE
    // action needs no row and opens a wizard by its relative path.
    @TableAction(
            bundle = "automations", 
            icon = "fa-circle-play", 
            resourceKey = "runNow", 
            target = Target.ROW, 
            url = "/app/ui/run-automation/{uuid}"),
    @TableAction(
            bundle = "automations", 
            icon = "fa-wand-sparkles", 
            resourceKey = "create", 
            target = Target.TABLE, 
            url = "wizards/automationWizard"),
    @TableAction(
            bundle = "automations", 
            icon = "fa-edit", 
            resourceKey = "edit", 
            target = Target.ROW, 
            url = "/app/ui/automation-update/{uuid}")
})
public class Automation extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 1029213559681624197L;

	public static final String RESOURCE_KEY = "automations";

	public static final String PARAMS_VIEW = "paramsView";

	public static final String RUN_PERMISSION = "automation.run";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	// Rendered through the paramsView view. AutomationJob and AutomationStepSection read only the
	// StringParameter entries of this list, so other parameter kinds are not turned into
	// placeholders.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = "paramsView", weight = 100)
	Collection<AutomationParameter> parameters = new ArrayList<>();
	
	// AutomationJob runs these in iteration order and stops at the first NoopTask. Each completed
	// step of the wizard appends one task here.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "task", hidden = true)
	Collection<Task> tasks = new ArrayList<>();
	
	// A wrapper type with no initializer, so the getter returns null until something sets it. The
	// false default belongs to the field definition, not to this object.
	@ObjectField(type = FieldType.BOOL, hidden = true, defaultValue = "false")
	Boolean enableWebhook;
	
	@ObjectField(type = FieldType.BOOL, hidden = true, defaultValue = "false")
	Boolean allowPost;
	
	@ObjectField(type = FieldType.BOOL, hidden = true, defaultValue = "false")
	Boolean allowGet;

	public Collection<AutomationParameter> getParameters() {
		return parameters;
	}

	public void setParameters(Collection<AutomationParameter> parameters) {
		this.parameters = parameters;
	}

	public Collection<Task> getTasks() {
		return tasks;
	}
	
	public void setTasks(Collection<Task> tasks) {
		this.tasks = tasks;
	}

	public Boolean getEnableWebhook() {
		return enableWebhook;
	}

	public void setEnableWebhook(Boolean enableWebhook) {
		this.enableWebhook = enableWebhook;
	}

	public Boolean getAllowPost() {
		return allowPost;
	}

	public void setAllowPost(Boolean allowPost) {
		this.allowPost = allowPost;
	}

	public Boolean getAllowGet() {
		return allowGet;
	}

	public void setAllowGet(Boolean allowGet) {
		this.allowGet = allowGet;
	}
	
	
}
