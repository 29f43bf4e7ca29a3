/*
 * Declares an automation parameter type for uploads, registered under the "uploadParameter"
 * resource key. It carries two boolean options, whether the upload is required and whether several
 * files may be given. Both options start as false through their field defaults.
 */
package com.elvevik.plugins.automation.params;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.automation.AutomationParameter;

@ObjectDefinition(type = ObjectType.OBJECT,
		resourceKey = UploadParameter.RESOURCE_KEY)
public class UploadParameter extends AutomationParameter {

	private static final long serialVersionUID = 509748789084468523L;

	public static final String RESOURCE_KEY = "uploadParameter";
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	/**
	 * Backs the required flag with this class's own field. The accessors below override the
	 * superclass pair, so callers reading isRequired on this type get this value.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	boolean required;

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	/**
	 * Says whether more than one file is accepted. Nothing here enforces the limit, so code that
	 * handles uploads must read this flag itself.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	boolean multipleFiles;

	public boolean isMultipleFiles() {
		return multipleFiles;
	}

	public void setMultipleFiles(boolean multipleFiles) {
		this.multipleFiles = multipleFiles;
	}
}
