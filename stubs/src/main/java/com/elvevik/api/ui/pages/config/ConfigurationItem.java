/*
 * Stand-in for the platform that loads these plug-ins: marks a singleton settings object that is
 * edited at /app/ui/config/{resourceKey} (system = only in the system tenant).
 */
package com.elvevik.api.ui.pages.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationItem {

	boolean system() default false;

	String icon() default "";

	String resourceKey() default "";

	String path() default "";

	String iconGroup() default "";

	String bundle() default "";

	/**
	 * The page is refused while this licensed feature is off.
	 */
	String feature() default "";
}
