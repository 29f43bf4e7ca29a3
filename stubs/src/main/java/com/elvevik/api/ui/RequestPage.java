/*
 * Stand-in for the platform that loads these plug-ins: the paths a page answers at under /app/ui/;
 * {name} parts of the path are set into the page's field of that name.
 */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestPage {

	String[] path();
}
