/*
 * Stand-in for the platform that loads these plug-ins: several menu entries declared on one class.
 */
package com.elvevik.api.ui.menu;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageMenus {

	PageMenu[] value();
}
