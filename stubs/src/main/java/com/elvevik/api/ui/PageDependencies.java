/*
 * Stand-in for the platform that loads these plug-ins: the client libraries a page names. The
 * stand-in serves jQuery (its webjar) to the pages naming "jquery"; other names are only recorded.
 */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageDependencies {

	String[] extensions() default {};
}
