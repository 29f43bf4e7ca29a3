/*
 * Stand-in for the platform that loads these plug-ins: a form field shown only while another field
 * holds a value.
 */
package com.elvevik.api.templates;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(ObjectDynamicFields.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectDynamicField {

	String field();

	String dependsOn();

	String dependsValue();
}
