/*
 * Defines two Bootstrap themes that always supply CSS, build their stylesheet path from the
 * lowercased constant name, and count only DARKNODES as dark.
 */
package com.elvevik.plugins.nodal.theme;

import com.elvevik.api.ui.pages.ext.Theme;

public enum NodalTheme implements Theme {

    DARKNODES,
    LIGHTNODES;
    
    @Override
    public boolean isDark() {
        return this == DARKNODES;
    }

    @Override
    public boolean hasCss() {
        return true;
    }

    @Override
    public String getThemeCssUrl() {
        // For LIGHTNODES this gives /app/content/lightnodes/bootstrap.min.css, so each content
        // folder must match its constant's lowercased name.
        return "/app/content/" + this.name().toLowerCase() + "/bootstrap.min.css";
    }
}
