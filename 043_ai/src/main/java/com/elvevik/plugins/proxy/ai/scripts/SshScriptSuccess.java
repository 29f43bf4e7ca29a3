/*
 * Audited, read-only event that records a successful SSH script run on one device. It keeps the
 * device, the script as its subject and the collected command output for the output view. Its
 * description is the script name.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.plugins.devices.SSHDevice;

@AuditedObject
@ObjectDefinition(resourceKey = SshScriptSuccess.RESOURCE_KEY, type = ObjectType.OBJECT, bundle = "sshScripts",
		creatable = false, updatable = false, deletable = false)
@ObjectViewDefinition(bundle = "sshScripts", value = "outputView")
public class SshScriptSuccess extends ObjectEvent<SshScript> {

	public static final String RESOURCE_KEY = "sshScriptSuccess";

	private static final long serialVersionUID = 5967057793212673726L;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "sshDevice", view = "object", bundle = "sshScripts")
	SSHDevice device;

	@ObjectField(type = FieldType.TEXT_AREA, view = "outputView", bundle = "sshScripts")
	String output;
	
	/**
	 * Has no ObjectField annotation; it is exposed through getObject and setObject as the event's
	 * subject.
	 */
	SshScript script;

	public SshScriptSuccess(SSHDevice device, SshScript script, String output) {
		super(RESOURCE_KEY, "sshScripts");
		this.device = device;
		// Holds whatever the executor gathered from the script's commands, which is empty when no
		// command ran.
		this.output = output;
		this.script = script;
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

	@Override
	public void setObject(SshScript obj) {
		this.script = obj;
	}

}
