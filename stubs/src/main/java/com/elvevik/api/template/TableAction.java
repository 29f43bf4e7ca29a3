/*
 * Stand-in for the platform that loads these plug-ins: a button of an object type's table, on each
 * row or on the table; {uuid} in the URL is the row's object.
 */
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@java.lang.annotation.Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface TableAction {

	enum Target {
		ROW, TABLE
	}

	String bundle();

	String icon() default "";

	String resourceKey();

	Target target();

	String url();
}
