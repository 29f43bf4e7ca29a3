/*
 * Stand-in for the platform that loads these plug-ins: the view of an object's form a field is
 * shown in.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectView {

	String value();

	boolean disableEncoding() default false;

	FieldRenderer renderer() default FieldRenderer.DEFAULT;

	int weight() default 0;
}
