/*
 * Stand-in for the platform that loads these plug-ins: an action offered on the rows (or the whole
 * table) of an object type's table, calling url ({uuid} is the row's UUID).
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(TableActions.class)
public @interface TableAction {

	enum Target {
		ROW, TABLE, SELECTION
	}

	/**
	 * Where the action's link opens.
	 */
	enum Window {
		SELF, BLANK
	}

	/**
	 * The resource key of the objects the action's URL names, where not the table's.
	 */
	String targetKey() default "";

	String resourceKey();

	String bundle() default "";

	boolean confirmationRequired() default false;

	/**
	 * The confirmation's message: its bundle, key and arguments ({field} of the row).
	 */
	String confirmationBundle() default "";

	String confirmationKey() default "";

	String[] confirmationArgs() default {};

	String icon() default "";

	Target target() default Target.TABLE;

	String url();

	Class<? extends ActionFilter> filter() default ActionFilter.class;

	/**
	 * The CSS classes of the action's button.
	 */
	String[] classes() default {};

	String[] permissions() default {};

	Window window() default Window.SELF;

	boolean writeAction() default false;
}
