/*
 * Stand-in for the platform that loads these plug-ins: picks the theme in force; the resolver of
 * greatest weight that answers wins.
 */
package com.elvevik.api.ui.pages.ext;

public interface BootstrapThemeResolver {

	Theme getTheme();

	Integer weight();
}
