/*
 * Stand-in for the platform that loads these plug-ins: the processors run over a page's document
 * at its end ("i18n": fills the elements that carry jad:bundle and jad:i18n; the stand-in runs it
 * on every page).
 */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageProcessors {

	String[] extensions() default {};
}
