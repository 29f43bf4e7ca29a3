/*
 * Stand-in for the platform that loads these plug-ins: marks a settings object as one of the
 * authentication settings.
 */
package com.elvevik.api.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthenticationConfig {

	String icon();

	String iconGroup() default "fa-solid";

	String bundle() default "";

	String resourceKey();
}
