/*
 * Adds amCharts 5 styles, scripts and a named theme factory to a jsoup page. renderChart reads the
 * stored chart theme and gathers script paths in order: the core index.js, one file per resolved
 * theme, any subclass extras, then jadcharts.js. It appends these to the head, then adds an inline
 * snippet that stores a factory under BaseChart.THEME_FACTORIES[name]. Subclasses add themes and
 * scripts through two hooks. resolveThemes runs twice per render, once for the scripts and once
 * for the snippet, so the hooks should give the same result each time.
 */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AmChartsBase {

    @Autowired
    private SessionUtils sessionUtils;

    @Autowired
    private BootstrapThemeService themeResolver;

    @Autowired
    private SingletonObjectDatabase<AmChartsConfiguration> configuration;

    public final void renderChart(String name, Document document) {

        // The theme is read on every render, so a changed setting takes effect on the next page.
        var theme = configuration.getObject(AmChartsConfiguration.class).getChartTheme();

        PageHelper.appendStylesheet(document, "/app/content/css/jadcharts.css");

        // An insertion-ordered set keeps the load order and drops a path added twice, for example
        // by a hook.
        LinkedHashSet<String> scripts = new LinkedHashSet<>();
        resolveScripts(theme, scripts);

        // Added after the amCharts files so it loads last; if a hook already added this path, the
        // set keeps its earlier position.
        scripts.add("/app/content/js/jadcharts.js");

        scripts.forEach(script -> {
            PageHelper.appendHeadScript(document, script);
        });

        String snippet = """
BaseChart.THEME_FACTORIES["%name%"]=function(root) {
	return [ %themes% ]
};
""".replace("%name%", name);
        // The theme list replaces %themes% only after the name has been put in.
        snippet = snippet.replace("%themes%", formatThemeList(theme));
        PageHelper.appendHeadScriptSnippet(document, snippet);
        // The snippet is inline script, so this response's script-src directive is widened.
        sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
    }

    private String formatThemeList(AmChartsTheme baseTheme) {
        var str =  String.join(",\n",
                resolveThemes(baseTheme).stream()
                        .map(this::constructTheme)
                        .toList());

        // DEFAULT adds no named amCharts theme, so the page's JADTheme goes first instead, e.g.
        // "JADTheme.new(root), am5themes_Animated.new(root)".
        if(baseTheme == AmChartsTheme.DEFAULT) {
            str = "JADTheme.new(root), " + str;
        }

        return str;
    }

    /**
     * For example, "Dark" becomes "am5themes_Dark.new(root)".
     */
    private String constructTheme(String v) {
        return String.format("am5themes_%s.new(root)", v);
    }

    protected final void resolveScripts(AmChartsTheme baseTheme, Set<String> scripts) {
        scripts.add("/app/content/amcharts5/index.js");
        resolveThemes(baseTheme).forEach(t -> scripts.add("/app/content/amcharts5/themes/" + t + ".js"));
        onResolveScripts(baseTheme, scripts);
    }

    protected void onResolveScripts(AmChartsTheme baseTheme, Set<String> scripts) {

    }

    /**
     * Example: KELLY with a dark UI gives Animated, Dark, Kelly; DEFAULT with a light UI gives
     * only Animated.
     */
    protected final Set<String> resolveThemes(AmChartsTheme baseTheme) {
        var themes = new LinkedHashSet<String>();
        themes.add("Animated");

        // Follows the current Bootstrap UI theme, not the stored chart setting.
        if (themeResolver.getTheme().isDark()) {
            themes.add("Dark");
        }

        if (baseTheme != AmChartsTheme.DEFAULT) {
            themes.add(baseTheme.amChartsName());
        }

        onResolveThemes(baseTheme, themes);

        return themes;
    }

    protected void onResolveThemes(AmChartsTheme baseTheme, Set<String> themes) {

    }


}
