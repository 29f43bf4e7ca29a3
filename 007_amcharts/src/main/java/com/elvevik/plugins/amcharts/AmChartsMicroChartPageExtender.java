/*
 * Page extender that adds an amCharts micro chart to one page URI. isExtending matches the URI
 * exactly. processEnd then adds the shared chart assets under the given name, plus a body script
 * that draws the chart on the page. It adds the Micro theme and the XY chart module to the base
 * lists.
 */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageHelper;

import java.io.FileNotFoundException;
import java.util.Set;

import org.jsoup.nodes.Document;

public abstract class AmChartsMicroChartPageExtender extends AmChartsBase implements HtmlPageExtender {

    private final String name;
    private final String uri;

    protected AmChartsMicroChartPageExtender(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    @Override
    public final void processEnd(Document document, String uri, Page page) throws FileNotFoundException {
        renderChart(name, document);
        PageHelper.appendBodyScript(document,"/app/content/js/jadcharts-page-extender.js");
    }

    @Override
    public final boolean isExtending(Page page, String uri) {
        // Exact, case-sensitive match; the page argument is ignored.
        return this.uri.equals(uri);
    }

    @Override
    protected void onResolveThemes(AmChartsTheme baseTheme, Set<String> themes) {
        // Added after Animated, Dark and the stored theme, so Micro comes last in the factory
        // list.
        themes.add("Micro");
    }

    @Override
    protected void onResolveScripts(AmChartsTheme baseTheme, Set<String> scripts) {
        scripts.add("/app/content/amcharts5/xy.js");
    }


}
