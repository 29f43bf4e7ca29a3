/*
 * Stand-in for the platform that loads these plug-ins: the platform's own themes; DEFAULT is plain
 * Bootstrap and names no stylesheet of its own.
 */
package com.elvevik.api.ui.pages.ext;

public enum BootstrapTheme implements Theme {

	DEFAULT, DARK;

	@Override
	public boolean isDark() {
		return this == DARK;
	}

	@Override
	public boolean hasCss() {
		return this != DEFAULT;
	}

	@Override
	public String getThemeCssUrl() {
		return "/app/content/themes/" + name().toLowerCase() + "/bootstrap.min.css";
	}
}
