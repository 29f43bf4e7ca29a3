/*
 * Stand-in for the platform that loads these plug-ins: an action offered in an object table, on
 * each row (shown where its filter allows) or on the table.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableAction {

	enum Target {
		ROW, TABLE
	}

	enum Window {
		SELF, BLANK
	}

	/**
	 * The resource key of the objects the action's URL names, where not the table's.
	 */
	String targetKey() default "";

	Window window() default Window.SELF;

	String resourceKey();

	String bundle() default "";

	String icon() default "";

	String url();

	Target target() default Target.TABLE;

	Class<? extends ActionFilter> filter() default ActionFilter.class;
}
