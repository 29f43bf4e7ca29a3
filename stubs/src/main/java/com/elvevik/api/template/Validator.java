/*
 * Stand-in for the platform that loads these plug-ins: a check on a field.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Validators.class)
public @interface Validator {

	ValidationType[] type();

	String value() default "";

	/**
	 * The key of the message shown where the value fails.
	 */
	String i18n() default "";

	String bundle() default "";
}
