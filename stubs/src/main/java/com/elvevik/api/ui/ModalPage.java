/*
 * Stand-in for the platform that loads these plug-ins: marks a page shown as a modal window.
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
