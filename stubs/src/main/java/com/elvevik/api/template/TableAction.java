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

	String resourceKey();

	String bundle() default "";

	String icon() default "";

	String url();

	Target target() default Target.TABLE;

	Class<? extends ActionFilter> filter() default ActionFilter.class;

	/**
	 * The CSS classes of the action's button.
	 */
	String classes() default "";
}
