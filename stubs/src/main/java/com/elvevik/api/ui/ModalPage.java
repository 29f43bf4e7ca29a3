/*
 * Stand-in for the platform that loads these plug-ins: marks a page shown as a dialog over the
 * sign-in; the stand-in shows it as any page.
 */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModalPage {
}
