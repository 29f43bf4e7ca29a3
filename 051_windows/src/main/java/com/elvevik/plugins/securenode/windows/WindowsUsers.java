/*
 * Holds the settings that the node-setup wizard collects for Windows user handling: a PowerShell
 * on/off switch, the paths of the command prompt and PowerShell executables, and the charset for
 * PowerShell output. The setup section reads this object from the wizard state, checks the
 * executables with it during validation, and copies the PowerShell path into the node
 * configuration when the wizard finishes.
 */
package com.elvevik.plugins.securenode.windows;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The annotation puts the form in the nodeSetup bundle, and its resource key matches the value
 * returned by getResourceKey.
 */
@ObjectDefinition(bundle = "nodeSetup", type = ObjectType.OBJECT, resourceKey = WindowsUsers.RESOURCE_KEY)
public class WindowsUsers extends AbstractUUIDEntity {

	private static final long serialVersionUID = 4315490645838856686L;
	public static final String RESOURCE_KEY = "windowsUsers";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	/**
	 * The Java initializer and the annotation default both give true, so an instance made in code
	 * agrees with a freshly shown form.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	Boolean enablePowershell = Boolean.TRUE;

	/**
	 * The path fields have no initializer, so they stay null until the form default or a setter
	 * fills them.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "C:\\Windows\\System32\\cmd.exe")
	String commandProgram;

	/**
	 * This path is what finish stores as the node's shell executable.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe")
	String powershellProgram;

	/**
	 * Charset name used to decode PowerShell output during validation. The elvevik.psEncoding
	 * system property overrides it.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "ISO-8859-1")
	String powershellEncoding;

	public Boolean getEnablePowershell() {
		return enablePowershell;
	}

	public void setEnablePowershell(Boolean enablePowershell) {
		this.enablePowershell = enablePowershell;
	}

	public String getCommandProgram() {
		return commandProgram;
	}

	public void setCommandProgram(String commandProgram) {
		this.commandProgram = commandProgram;
	}

	public String getPowershellProgram() {
		return powershellProgram;
	}

	public void setPowershellProgram(String powershellProgram) {
		this.powershellProgram = powershellProgram;
	}

	public String getPowershellEncoding() {
		return powershellEncoding;
	}

	public void setPowershellEncoding(String powershellEncoding) {
		this.powershellEncoding = powershellEncoding;
	}

}
