/*
 * Stand-in for the platform that loads these plug-ins: a set of themes offered by a plug-in.
 */
package com.elvevik.api.ui.pages.ext;

public interface BootstrapThemeSet {

	Enum<? extends Theme>[] getThemes();
}
