/*
 * Stand-in for the platform that loads these plug-ins: a field (or view) of a form shown only while
 * another field holds one of the given values (comma-separated).
 */
package com.elvevik.api.templates;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectDynamicField {

	String field();

	String dependsOn();

	String dependsValue();
}
