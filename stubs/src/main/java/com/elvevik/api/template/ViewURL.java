/*
 * Stand-in for the platform that loads these plug-ins: where a user goes to view an object of the
 * type (in place of the objects API), with the key of the button's text.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewURL {

	String value();

	String i18n() default "";
}
