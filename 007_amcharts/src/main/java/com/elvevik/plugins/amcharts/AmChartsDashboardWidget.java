/*
 * Base for dashboard widgets drawn with amCharts. The four constructors all end in the
 * six-argument one. The shorter ones fill in weight 100, icon fa-chart-line-up, type
 * SERVER_INFORMATION and placement STANDARD. Metadata getters are final, so these values can be
 * set only through the constructor. renderWidget adds the chart assets and theme factory under the
 * widget's name, then appends a row holding a col-12 div to the widget, and only then calls the
 * subclass's onRenderWidget to add content. Because the name doubles as the factory key, page
 * script must look up the chart by this exact name.
 */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.dashboard.WidgetPlacement;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public abstract class AmChartsDashboardWidget extends AmChartsBase implements DashboardWidget  {

    private final String name;
    private final String icon;
    private final int weight;
    private final String bundle;
    private final DashboardType type;
    private final WidgetPlacement placement;

    /**
     * Same as the three-argument form with weight 100.
     */
    protected AmChartsDashboardWidget(String bundle, String name) {
        this(bundle, name, 100);
    }

    /**
     * Uses the default chart icon and the SERVER_INFORMATION dashboard type.
     */
    protected AmChartsDashboardWidget(String bundle, String name, int weight) {
        this(bundle, name, "fa-chart-line-up", weight,
                BasicDashboardTypes.SERVER_INFORMATION);
    }

    protected AmChartsDashboardWidget(String bundle,
                                      String name,
                                      String icon,
                                      int weight,
                                      DashboardType type) {
        this(bundle, name, icon, weight, type, WidgetPlacement.STANDARD);
    }

    protected AmChartsDashboardWidget(String bundle,
                                      String name,
                                      String icon,
                                      int weight,
                                      DashboardType type,
                                      WidgetPlacement placement) {
        this.name = name;
        this.icon = icon;
        this.weight = weight;
        this.bundle = bundle;
        this.type = type;
        this.placement = placement;
    }

    @Override
    public final String getIcon() {
        return icon;
    }

    @Override
    public final String getBundle() {
        return bundle;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final DashboardType getType() {
        return type;
    }

    @Override
    public final void renderWidget(Document document,
                                   Element widget,
                                   Element menuItems) throws IOException {

        // The name is passed as the chart key, so widgets sharing a name write to the same
        // BaseChart.THEME_FACTORIES entry.
        renderChart(name, document);

        // The row and column are built before the subclass hook runs, so the hook sees them
        // already inside the widget.
        var col = new Element("div").addClass("col-12");
        var row = new Element("div").addClass("row");
        row.appendChild(col);
        widget.appendChild(row);

        // Subclasses fill in the chart markup here; renderWidget itself is final.
        onRenderWidget(document, widget, menuItems);
    }

    protected abstract void onRenderWidget(Document document,
                                       Element widget,
                                       Element menuItems) throws IOException;

    @Override
    public final WidgetPlacement getPlacement() {
        return placement;
    }

    @Override
    public final Integer weight() {
        // The int field is boxed, so this never returns null.
        return weight;
    }

    @Override
    public boolean wantsDisplay() {
        // Not final, so a subclass can hide the widget; by default it is always shown.
        return true;
    }
}
