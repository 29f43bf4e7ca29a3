/*
 * Stand-in for the platform that loads these plug-ins: a Bootstrap theme (themes are enum constants).
 */
package com.elvevik.api.ui.pages.ext;

public interface Theme {

	String name();

	boolean isDark();

	boolean hasCss();

	String getThemeCssUrl();
}
