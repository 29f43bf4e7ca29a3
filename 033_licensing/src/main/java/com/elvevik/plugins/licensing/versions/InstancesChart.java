/*
 * Administrator dashboard widget that prepares an instances chart in the expanded bottom
 * placement. renderWidget loads the same amcharts5 head scripts as the download chart, including
 * the dark theme when the Bootstrap theme is dark. It also adds 'unsafe-inline' to script-src for
 * the current response. It then appends an empty div with id instancesChart holding one hidden
 * input per DownloadProduct that has instance reporting switched on.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.dashboard.WidgetPlacement;
import com.elvevik.plugins.licensing.products.DownloadProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class InstancesChart implements DashboardWidget {

    private static final String RESOURCE_KEY = "instancesChart";

    @Autowired
    private SessionUtils sessionUtils;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private ProductGroupService productService;

    @Autowired
    private BootstrapThemeService themeResolver;

    @Override
    public String getIcon() {
        return "fa-chart-line-up";
    }

    @Override
    public String getBundle() {
        return "deployedInstance";
    }

    @Override
    public String getName() {
        return "instancesChart";
    }

    @Override
    public DashboardType getType() {
        return BasicDashboardTypes.SERVER_INFORMATION;
    }

    @Override
    public WidgetPlacement getPlacement() {
        return WidgetPlacement.EXPANDED_BOTTOM;
    }

    @Override
    public void renderWidget(Document document, Element element, Element widgetAccessories) throws IOException {
        PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
        PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
        PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
        if(themeResolver.getTheme().isDark()) {
            PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
        }

        // Lets inline scripts run under the content security policy sent with the current
        // response.
        sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");

        var products = productService.getDownloadProducts();

        Element e;
        element.appendChild(e = new Element("div")
                .attr("id", "instancesChart")
                .addClass("w-100 chart-height"));

        // Each hidden input carries the product's name and uuid and the class 'product'. Products
        // that are not DownloadProduct, or whose getInstanceReporting is false, add nothing, so
        // with none the div stays empty.
        for(var product : products) {
            if(product instanceof DownloadProduct && ((DownloadProduct)product).getInstanceReporting()) {
                e.appendChild(Html.input("hidden", product.getName(), product.getUuid()).addClass("product"));
            }
        }

    }

    @Override
    public Integer weight() {
        return 0;
    }

    @Override
    public boolean wantsDisplay() {
        // assertAdministrator signals a non-administrator by throwing AccessDeniedException, which
        // becomes false. Other exceptions propagate to the caller.
        try {
            permissionService.assertAdministrator();
            return true;
        } catch(AccessDeniedException e) {
            return false;
        }
    }
}
