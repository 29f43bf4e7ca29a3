/*
 * Stand-in for the platform that loads these plug-ins: on a Task type, the class that runs it and
 * the object type of its result.
 */
package com.elvevik.api.template;

import com.elvevik.api.tasks.TaskImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TaskDefinition {

	@SuppressWarnings("rawtypes")
	Class<? extends TaskImpl> impl();

	Class<?> result();
}
