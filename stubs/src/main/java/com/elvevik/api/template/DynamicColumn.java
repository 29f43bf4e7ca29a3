/*
 * Stand-in for the platform that loads these plug-ins: a table column whose cells a service works
 * out.
 */
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicColumn {

	String resourceKey();

	Class<?> service();

	String sortColumn() default "";
}
