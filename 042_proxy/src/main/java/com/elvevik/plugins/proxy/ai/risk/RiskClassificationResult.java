/*
 * Read-only stored verdict for one executable, optionally bound to one exact argument string; the
 * resource can be neither created nor updated. includeArgs decides whether the row answers for
 * every invocation of the executable or only for the args stored with it. The table shows command,
 * args and risk by default, and the risk column is drawn by the service's renderColumn as a
 * coloured badge with the reason as tooltip.
 */
package com.elvevik.plugins.proxy.ai.risk;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

@ObjectDefinition(resourceKey = RiskClassificationResult.RESOURCE_KEY, creatable = false, updatable = false)
@TableView(defaultColumns= { "command", "args", "risk" },
		   otherColumns= { 
				@DynamicColumn(resourceKey = "risk",
							   service = RiskClassificationService.class)
		   })
public class RiskClassificationResult extends AbstractUUIDEntity {
	

	private static final long serialVersionUID = -4990104839691717861L;

	public static final String RESOURCE_KEY = "riskClassificationResults";

	public RiskClassificationResult(String command, String args, SecurityRisk risk, String reason, boolean includeArgs, String... scriptsToInspect) {
		super();
		this.command = command;
		this.args = args;
		this.risk = risk;
		this.reason = reason;
		this.includeArgs = includeArgs;
		// Called with no trailing arguments, varargs gives an empty array, which becomes an empty
		// list. An explicit null array gives a new ArrayList. Arrays.asList is fixed-size, so add
		// or remove on it throws UnsupportedOperationException.
		this.scriptsToInspect = Objects.nonNull(scriptsToInspect) ? Arrays.asList(scriptsToInspect) : new ArrayList<String>();
	}

	// A row built this way has includeArgs false. Until that is set, it would match the service's
	// executable-level lookup.
	public RiskClassificationResult() {}
	
	@ObjectField(type = FieldType.TEXT,readOnly=true,searchable=true)
	String command;
	
	@ObjectField(type = FieldType.TEXT,readOnly=true,searchable=true)
	String args;
	
	@ObjectField(type = FieldType.BOOL,readOnly=true,searchable=true)
	boolean includeArgs;
	
	@ObjectField(type = FieldType.ENUM,readOnly=true,searchable=true)
	SecurityRisk risk;
	
	@ObjectField(type = FieldType.TEXT_AREA,readOnly=true)
	String reason;
	
	@ObjectField(type = FieldType.TEXT,readOnly=true,searchable=true)
	Collection<String> scriptsToInspect;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	public SecurityRisk getRisk() {
		return risk;
	}

	public void setRisk(SecurityRisk risk) {
		this.risk = risk;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public boolean isIncludeArgs() {
		return includeArgs;
	}

	public void setIncludeArgs(boolean includeArgs) {
		this.includeArgs = includeArgs;
	}

	public Collection<String> getScriptsToInspect() {
		return scriptsToInspect;
	}

	public void setScriptsToInspect(Collection<String> scriptsToInspect) {
		this.scriptsToInspect = scriptsToInspect;
	}
}
