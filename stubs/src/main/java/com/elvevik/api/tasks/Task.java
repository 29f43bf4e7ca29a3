/*
 * Stand-in for the platform that loads these plug-ins: the base of task types, each an object type
 * with its fields and a @TaskDefinition naming the class that runs it.
 */
package com.elvevik.api.tasks;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = Task.RESOURCE_KEY)
public abstract class Task extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "task";
}
