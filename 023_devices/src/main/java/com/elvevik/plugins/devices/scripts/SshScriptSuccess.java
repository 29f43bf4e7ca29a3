/*
 * Audited event recording a successful script run on one device, with the device reference and the
 * captured output. It mirrors SshScriptError and shares its "outputView" and bundle. The event is
 * declared not creatable, updatable or deletable, and it is published from
 * SshScriptExecutorTask.logSuccess.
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

@AuditedObject
@ObjectDefinition(resourceKey = SshScriptSuccess.RESOURCE_KEY,
					bundle = SshScript.RESOURCE_KEY,
					type = ObjectType.OBJECT,
					creatable = false,
					updatable = false,
					deletable = false)
@ObjectViewDefinition(bundle = SshScript.RESOURCE_KEY, value="outputView")
public class SshScriptSuccess extends ObjectEvent<SshScript> {	

	public static final String RESOURCE_KEY = "sshScriptSuccess";
	
	private static final long serialVersionUID = 5967057793212673726L;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE,
			references = "sshDevice", view = "object", bundle = "sshScripts")
	SSHDevice device;
	
	@ObjectField(type = FieldType.TEXT_AREA,
			view = "outputView", bundle = "sshScripts")
	String output;
	
	/**
	 * The script is not a displayed field; getObject returns it as the subject of the event.
	 */
	SshScript script;
	
	public SshScriptSuccess(SSHDevice device, SshScript script, String output) {
		super(RESOURCE_KEY, SshScript.RESOURCE_KEY);
		this.device = device;
		this.script = script;
		this.output = output;
		// The description is the script name, so the script must not be null.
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
