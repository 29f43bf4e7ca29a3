/*
 * Stand-in for the platform that loads these plug-ins: a plug-in whose pages use the Font Awesome Pro
 * icons (the stand-in serves no icon set).
 */
package com.elvevik.api.ui.pages.ext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableFontAwesomePro {
}
