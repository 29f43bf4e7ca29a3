/*
 * Stand-in for the platform that loads these plug-ins: marks a page shown in a modal dialog; the
 * stand-in serves it as any other page.
 */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModalPage {
}
