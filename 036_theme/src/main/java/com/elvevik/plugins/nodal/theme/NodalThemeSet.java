/*
 * Spring component that offers both NodalTheme constants as one theme set, in declaration order:
 * DARKNODES, then LIGHTNODES.
 */
package com.elvevik.plugins.nodal.theme;

import com.elvevik.api.ui.pages.ext.BootstrapThemeSet;
import com.elvevik.api.ui.pages.ext.Theme;

import org.springframework.stereotype.Component;

@Component
public class NodalThemeSet implements BootstrapThemeSet {

	public Enum<? extends Theme>[] getThemes() {
		return NodalTheme.values();
	}

}
