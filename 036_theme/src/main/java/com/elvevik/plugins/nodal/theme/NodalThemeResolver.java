/*
 * Picks the active theme from the cookie-based theme service and falls back to DARKNODES,
 * reporting the lowest possible weight.
 */
package com.elvevik.plugins.nodal.theme;

import com.elvevik.api.ui.pages.ext.BootstrapThemeResolver;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.api.ui.pages.ext.Theme;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NodalThemeResolver implements BootstrapThemeResolver {

    @Autowired
    private BootstrapThemeService themeService;

    @Override
    public Theme getTheme() {
        var t = themeService.getThemeFromCookie(null);
        // A missing theme or one named DEFAULT gives DARKNODES; any other cookie theme is returned
        // unchanged.
        return t == null || t.name().equals("DEFAULT") ? NodalTheme.DARKNODES : t;
    }

    @Override
    public Integer weight() {
        // Integer.MIN_VALUE is the smallest Integer value, so no other resolver can report a lower
        // weight.
        return Integer.MIN_VALUE;
    }

}
