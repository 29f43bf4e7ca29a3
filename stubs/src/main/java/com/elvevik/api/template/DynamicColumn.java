/*
 * Stand-in for the platform that loads these plug-ins: a table column whose value a service
 * computes for each object.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicColumn {

	String resourceKey();

	Class<?> service();
}
