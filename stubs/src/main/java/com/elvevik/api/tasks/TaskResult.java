/*
 * Stand-in for the platform that loads these plug-ins: the base of task results, an object type
 * whose text fields later tasks may read; success, and the error where it failed.
 */
package com.elvevik.api.tasks;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = "taskResult")
public class TaskResult extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.BOOL)
	private boolean success = true;

	@ObjectField(type = FieldType.TEXT)
	private String error;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
