/*
 * Stand-in for the platform that loads these plug-ins: several dynamic fields of one form.
 */
package com.elvevik.api.templates;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectDynamicFields {

	ObjectDynamicField[] value();
}
