/*
 * Stand-in for the platform that loads these plug-ins: asks for event templates of an object type
 * (a marker here: the objects API publishes the object events of every type).
 */
package com.elvevik.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GenerateEventTemplates {

	String value() default "";
}
