/*
 * Persistent entity for an SSH script whose annotations declare how the platform lists, edits,
 * menus and licenses it. It holds the script text and target platform, a read-only plan YAML, and
 * the executionHash that ApprovePlanPage stores on approval. It also keeps schedule timestamps and
 * the account settings used for a run. A row action points at the execute API for each uuid behind
 * a confirmation naming the script. isAgentic flags scripts whose text carries a marker.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.Date;
import java.util.Objects;

/**
 * The default table columns include approved, which comes from a dynamic column served by
 * SshScriptService rather than from a field here.
 */
@ObjectDefinition(resourceKey = SshScript.RESOURCE_KEY, 
	defaultColumn = "name",
	bundle = "sshScripts", 
	aliases = "scripts")
@ObjectServiceBean(bean = SshScriptService.class)
@TableView(
		defaultColumns = { "approved", "name", "targetPlatform", "tag", "lastTriggerTimestamp", "nextTriggerTimestamp" }, 
		otherColumns = {
			@DynamicColumn(resourceKey = "approved", service = SshScriptService.class)
		})
@ObjectViews({
	@ObjectViewDefinition(value = "infoView", weight = 99999),
	@ObjectViewDefinition(value = "scriptView", weight = 1000),
	@ObjectViewDefinition(value = "accountView", weight = 2000),
	@ObjectViewDefinition(value = "plan", weight = 3000),
	@ObjectViewDefinition(value = "scheduleView", weight = 4000)
})
@ObjectDynamicFields({
	// password and suCommand each depend on both executionLevel and targetPlatform, and
	// executionLevel on targetPlatform. All three therefore share the same POWERSHELL condition,
	// with suCommand tied to SU and password to SUDO or SU.
	@ObjectDynamicField(field="suCommand", dependsOn = "executionLevel", dependsValue = "SU"),
	@ObjectDynamicField(field="password", dependsOn = "executionLevel", dependsValue = "SUDO,SU"),
	@ObjectDynamicField(field="password", dependsOn = "targetPlatform", dependsValue = "!POWERSHELL"),
	@ObjectDynamicField(field="suCommand", dependsOn = "targetPlatform", dependsValue = "!POWERSHELL"),
	@ObjectDynamicField(field="executionLevel", dependsOn = "targetPlatform", dependsValue = "!POWERSHELL")
})
@TableAction(icon = "fa-play", 
			target = TableAction.Target.ROW, 
			url = "/app/api/scripts/execute/{uuid}", 
			bundle = "sshScripts", 
			resourceKey = "executeScript",
			confirmationRequired = true,
			confirmationBundle = "sshScripts",
			confirmationKey = "executeScript.confirm",
			confirmationArgs = "{name}")
@PageMenu(bundle = SshScript.RESOURCE_KEY, 
		i18n = SshScript.RESOURCE_KEY + ".names", 
		weight = 999999, 
		icon = "fa-scroll", 
		withPermission = SshScript.RESOURCE_KEY + ".read", 
		path = "/app/ui/search/" + SshScript.RESOURCE_KEY, 
		parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7")
@LicensedFeature(
    group = FeatureGroup.PROFESSIONAL, 
    value = SshScript.AGENTIC_SCRIPTS_FEATURE,
    includeProducts = {
        ProductService.ProductId.SSH_PROXY_CLOUD,
        ProductService.ProductId.SSH_PROXY_ONPREM
    })
public class SshScript extends NamedUUIDEntity {

	private static final long serialVersionUID = 5300171068136425434L;

	// Also serves as the stash key read by ApprovePlanPage, a path segment in its redirects, the
	// menu bundle and the prefix of the read permission.
	public static final String RESOURCE_KEY = "sshScripts";

	// Value for @LicensedFeature, alongside the PROFESSIONAL group and the two SSH proxy product
	// ids.
	public static final String AGENTIC_SCRIPTS_FEATURE = "Agentic SSH Scripts";

	// Letters, digits and hyphens with no leading hyphen: backup-01 passes, while -backup and
	// backup_01 fail. The field is also marked unique.
	@ObjectField(unique = true, renderer = FieldRenderer.TAGS)
	@Validator(type = ValidationType.REGEX, value = "^(?!-)[a-zA-Z0-9-]+$")
	private String tag;

	// New scripts take false as their default.
	@ObjectField(defaultValue = "false")
	private Boolean enabled;

	@ObjectField(type = FieldType.TEXT_AREA, view = "infoView")
	private String description;

	// Defaults to BASH; the dynamic-field rules compare this value with POWERSHELL.
	@ObjectField(view = "scriptView", defaultValue = "BASH")
	private TargetPlatform targetPlatform;

	// ApprovePlanPage hashes this text, and isAgentic searches it.
	@ObjectField(type = FieldType.TEXT_AREA, view = "scriptView")
	private String script;

	// YAML in the form AegisLoader maps onto AegisExecutionPlan. It is read-only and excluded from
	// the create view.
	@ObjectField(type = FieldType.TEXT_AREA, readOnly = true, view = "plan")
	@ExcludeView(values = FieldView.CREATE )
	private String executionPlan;

	// SHA-256 hex of script at approval. After any edit to script, a fresh digest differs from
	// this until the script is approved again.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	private String executionHash;
	
	@ObjectField(view = "scheduleView")
	private String schedule;

	// Read-only, like nextTriggerTimestamp; both appear among the default table columns.
	@ObjectField(view = "scheduleView", readOnly = true)
	private Date lastTriggerTimestamp;

	@ObjectField(view = "scheduleView", readOnly = true)
	private Date nextTriggerTimestamp;

	// DEVICE matches none of the SU or SUDO,SU values that the password and suCommand rules depend
	// on.
	@ObjectField(view = "accountView", defaultValue = "DEVICE")
	private ExecutionLevel executionLevel;

	// Entered through the set-password renderer and marked for manual encryption rather than plain
	// storage handling.
	@ObjectField(type = FieldType.PASSWORD, view = "accountView", options = FieldOptions.MANUAL_ENCRYPTION, renderer = FieldRenderer.SET_PASSWORD)
	private String password;

	// Tied by the dynamic-field rules to executionLevel SU.
	@ObjectField(view = "accountView")
	private String suCommand;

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

	public TargetPlatform getTargetPlatform() {
		return targetPlatform;
	}

	public void setTargetPlatform(TargetPlatform targetPlatform) {
		this.targetPlatform = targetPlatform;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getExecutionPlan() {
		return executionPlan;
	}

	public void setExecutionPlan(String executionPlan) {
		this.executionPlan = executionPlan;
	}

	public String getExecutionHash() {
		return executionHash;
	}

	public void setExecutionHash(String executionHash) {
		this.executionHash = executionHash;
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

	// True only when the exact text # TYPE: AGENTIC appears anywhere, even mid-line; a null script
	// gives false.
	public boolean isAgentic() {
		return Objects.nonNull(script) && script.contains("# TYPE: AGENTIC");
	}

}
