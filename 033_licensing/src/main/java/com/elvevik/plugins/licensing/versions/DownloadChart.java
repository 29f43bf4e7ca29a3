/*
 * Administrator dashboard widget that lays out the controls and container for a downloads chart.
 * renderWidget adds the amcharts5 scripts to the page head, plus the dark theme script when the
 * current Bootstrap theme is dark. It then adds 'unsafe-inline' to script-src in the current
 * response's content security policy. Finally it builds a row holding a chart-type dropdown and a
 * product dropdown, followed by an empty div with id downloadChart. wantsDisplay limits the widget
 * to administrators.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.licensing.products.ProductGroupService;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class DownloadChart implements DashboardWidget {

    private static final String RESOURCE_KEY = "downloadChart";
    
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
        return "releaseVersions";
    }

    @Override
    public String getName() {
        return "downloadChart";
    }
    
    @Override
    public DashboardType getType() {
        return BasicDashboardTypes.SERVER_INFORMATION;
    }

    @Override
    public void renderWidget(Document document, Element element, Element widgetAccessories) throws IOException {
        PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
        PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
        PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
        // The dark theme script is only added when the resolved theme reports isDark, so light
        // themes load three scripts and dark themes four.
        if(themeResolver.getTheme().isDark()) {
            PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
        }
        
        // Lets inline scripts run on the page rendered with the current request's response.
        sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
        
        var products = productService.getDownloadProducts();
        
        Element row, e;
        element.appendChild(row = new Element("div")
                .addClass("row"));
        
        row.appendChild(e = new Element("div")
                .addClass("col-6"));
        
        // Chart type offers dailyDownloads and monthlyDownloads, with dailyDownloads preselected.
        DropdownFormInput dropdown = new DropdownFormInput("chartType", "chartType", "chartType");
        dropdown.disableDecoration();
        dropdown.renderInput(e, "", false);
        dropdown.addInputValue("dailyDownloads", "Daily Downloads");
        dropdown.addInputValue("monthlyDownloads", "Monthly Downloads");
        dropdown.setSelectedValue("dailyDownloads", "Daily Downloads");
        
        row.appendChild(e = new Element("div")
                .addClass("col-6"));
        
        // The product list is fetched once above. Its first element in iteration order becomes the
        // selected value.
        dropdown = new DropdownFormInput("downloadProduct", "product", "productGroup");
        dropdown.disableDecoration();
        dropdown.renderInput(e, "", false);
        // With no download products the dropdown is rendered with no values, and iterator().next()
        // is never reached.
        if(!products.isEmpty())
            dropdown.renderCollectionValues(products, products.iterator().next().getUuid());
        
        element.appendChild(new Element("div")
                .attr("id", "downloadChart")
                .addClass("w-100 chart-height"));
    }
    
    @Override
    public Integer weight() {
        return 0;
    }

    @Override
    public boolean wantsDisplay() {
        // assertAdministrator signals a non-administrator by throwing AccessDeniedException, which
        // becomes false. Any other exception propagates to the caller.
        try { 
            permissionService.assertAdministrator();
            return true;
        } catch(AccessDeniedException e) { 
            return false;
        }
    }
}
