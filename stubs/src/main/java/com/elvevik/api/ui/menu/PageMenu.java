/*
 * Stand-in for the platform that loads these plug-ins: a menu entry declared on a page or wizard.
 */
package com.elvevik.api.ui.menu;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(PageMenus.class)
public @interface PageMenu {

	String uuid() default "";

	String parent() default "";

	String icon() default "";

	/**
	 * The licensed feature the entry needs (none where blank).
	 */
	String feature() default "";

	int weight() default 0;

	String[] withPermission() default {};

	/**
	 * Shown only to users without these permissions.
	 */
	String[] withoutPermission() default {};

	String path() default "";

	String bundle() default "";

	String i18n() default "";
}
