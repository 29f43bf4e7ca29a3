/*
 * Audited event recording a script failure on one device, carrying the device reference and text
 * output. The output is either the text given or, from the Throwable constructor, the full stack
 * trace. The event is declared not creatable, updatable or deletable, and its text shows in an
 * "outputView" that uses the script bundle.
 */
package com.elvevik.plugins.devices.scripts;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.utils.Utils;

@AuditedObject
@ObjectDefinition(resourceKey = SshScriptError.RESOURCE_KEY, 
					bundle = SshScript.RESOURCE_KEY,
					type = ObjectType.OBJECT,
					creatable = false,
					updatable = false,
					deletable = false)
@ObjectViewDefinition(bundle = SshScript.RESOURCE_KEY, value="outputView")
public class SshScriptError extends ObjectEvent<SshScript> {

	private static final long serialVersionUID = 2889837359599185936L;
	
	public static final String RESOURCE_KEY = "sshScriptError";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE,
			references = "sshDevice", view = "object", bundle = "sshScripts")
	SSHDevice device;
	
	@ObjectField(type = FieldType.TEXT_AREA,
			view = "outputView", bundle = "sshScripts")
	String output;
	
	/**
	 * The script has no field annotation; it is reached through getObject as the event's subject.
	 */
	SshScript script;
	
	public SshScriptError(SSHDevice device, SshScript script, String output) {
		super(RESOURCE_KEY, SshScript.RESOURCE_KEY);
		this.device = device;
		this.script = script;
		this.output = output;
		// The event description is the script name, so it needs a script that is not null.
		setEventDescription(script.getName());
	}
	
	public SshScriptError(SSHDevice device, SshScript script, Throwable e) {
		super(RESOURCE_KEY, SshScript.RESOURCE_KEY);
		this.device = device;
		this.script = script;
		// The whole stack trace is stored, not just the exception message.
		this.output = Utils.getStackTraceAsString(e);
		setEventDescription(script.getName());
	}

	@Override
	public SshScript getObject() {
		return script;
	}

	public SSHDevice getDevice() {
		return device;
	}

	public void setDevice(SSHDevice device) {
		this.device = device;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

}
