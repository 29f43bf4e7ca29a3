/*
 * Persisted definition of a command script that is run against every SSH device carrying the same
 * tag, either on demand or on a cron schedule. The annotations register it with the object
 * framework: its service bean, table columns, four edit views ordered by weight, a per-row run
 * action and a menu entry tied to a licensed feature. SshScriptServiceImpl reads schedule and
 * enabled when the script is saved, and writes the read-only last and next trigger timestamps.
 * SshScriptExecutorTask reads tag, execution level and password at run time.
 */
package com.elvevik.plugins.devices.scripts;

import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.Collection;
import java.util.Date;

@ObjectDefinition(resourceKey = SshScript.RESOURCE_KEY,
					defaultColumn = "name",
					bundle = "sshScripts",
					aliases = {"scripts" })
@ObjectServiceBean(bean = SshScriptService.class)
@TableView(defaultColumns = { "name", "tag", "lastTriggerTimestamp", "nextTriggerTimestamp" })
@ObjectViews({
	@ObjectViewDefinition(value = "infoView", weight = 0),
	@ObjectViewDefinition(value = "scriptView", weight = 1000),
	@ObjectViewDefinition(value = "accountView", weight = 2000),
	@ObjectViewDefinition(value = "scheduleView", weight = 3000),
})
@ObjectDynamicFields({
		// The password field appears for both SUDO and SU, but suCommand appears only for SU, so a
		// DEVICE script shows neither credential field.
		@ObjectDynamicField(field = "suCommand", dependsOn = "executionLevel", dependsValue = "SU"),		
		@ObjectDynamicField(field = "password", dependsOn = "executionLevel", dependsValue= "SUDO,SU")
})
@TableAction(icon = "fa-play",
	target = TableAction.Target.ROW,
	url = "/app/api/scripts/execute/{uuid}",
	bundle = "sshScripts",
	resourceKey = "executeScript",
	confirmationRequired = true,
	confirmationBundle = "sshScripts",
	confirmationKey = "executeScript.confirm",
	confirmationArgs = "{name}"
)
@PageMenu(bundle = "sshScripts", i18n = "sshScripts.names",
		weight = 999999,
		icon = "fa-scroll",
		withPermission ="sshScripts.read",
		path = "/app/ui/search/sshScripts",
		parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
		feature = SshScript.FEATURE)
@LicensedFeature(group = FeatureGroup.PROFESSIONAL, value = SshScript.FEATURE,
		includeProducts = { ProductService.ProductId.SSH_PROXY_CLOUD, ProductService.ProductId.SSH_PROXY_ONPREM })
public class SshScript extends NamedUUIDEntity {
	
	private static final long serialVersionUID = 5300171068136425434L;

	public static final String RESOURCE_KEY = "sshScripts";
	
	public static final String FEATURE = "SSH Scripts";
	
	// Devices are selected by this tag, so it must be unique and match the regex: one or more
	// letters, digits or hyphens, not starting with a hyphen. For example, "web-01" passes and
	// "-web" fails.
	@ObjectField(type = FieldType.TEXT, unique = true, view = "infoView", renderer = FieldRenderer.TAGS)
	@Validators({
			@Validator(type = ValidationType.REQUIRED),
			@Validator(type = ValidationType.REGEX, value = "^(?!-)[a-zA-Z0-9-]+$")
	})
	String tag;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean enabled;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = "infoView")
	String description;
	
	// Commands are kept as a collection of plain text lines.
	@ObjectField(type = FieldType.TEXT, view = "scriptView")
	Collection<String> commands;
	
	// The schedule is parsed with Spring's CronExpression, which takes six fields starting with
	// seconds. A blank value, or a disabled script, leaves the script with no next trigger.
	@ObjectField(type = FieldType.TEXT, view = "scheduleView")
	String schedule;
	
	// Both timestamps are read-only in the UI because the service sets them whenever it schedules
	// or runs the script.
	@ObjectField(type = FieldType.TIMESTAMP, view = "scheduleView", readOnly =  true)
	Date lastTriggerTimestamp;
	
	@ObjectField(type = FieldType.TIMESTAMP, view = "scheduleView", readOnly =  true)
	Date nextTriggerTimestamp;
	
	@ObjectField(type = FieldType.ENUM, view = "accountView", defaultValue = "DEVICE")
	ExecutionLevel executionLevel;

	// The password is only needed when the execution level is SUDO or SU; it is passed to the
	// shell for sudo.
	@ObjectField(type = FieldType.PASSWORD, view = "accountView",
					options = {FieldOptions.MANUAL_ENCRYPTION}, renderer = FieldRenderer.SET_PASSWORD)
	String password;
	
	@ObjectField(type = FieldType.TEXT, view = "accountView")
	String suCommand;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnabled() {
		return enabled;
	}
	
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Collection<String> getCommands() {
		return commands;
	}

	public void setCommands(Collection<String> commands) {
		this.commands = commands;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public Date getLastTriggerTimestamp() {
		return lastTriggerTimestamp;
	}

	public void setLastTriggerTimestamp(Date lastTriggerTimestamp) {
		this.lastTriggerTimestamp = lastTriggerTimestamp;
	}

	public Date getNextTriggerTimestamp() {
		return nextTriggerTimestamp;
	}

	public void setNextTriggerTimestamp(Date nextTriggerTimestamp) {
		this.nextTriggerTimestamp = nextTriggerTimestamp;
	}

	public ExecutionLevel getExecutionLevel() {
		return executionLevel;
	}

	public void setExecutionLevel(ExecutionLevel executionLevel) {
		this.executionLevel = executionLevel;
	}

	public String getSuCommand() {
		return suCommand;
	}

	public void setSuCommand(String suCommand) {
		this.suCommand = suCommand;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
