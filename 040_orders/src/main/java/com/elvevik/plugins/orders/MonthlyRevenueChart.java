/*
 * Dashboard widget, shown only to administrators, that sets up a monthly revenue chart. It loads
 * the amCharts core, XY and animated theme scripts, plus the dark theme when the current theme is
 * dark, and allows inline scripts in the response's content security policy. It then renders a
 * vendor dropdown preselected to the first vendor found and an empty div with id
 * monthlyRevenueChart.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.plugins.dashboard.DashboardWidget;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class MonthlyRevenueChart implements DashboardWidget {

	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private TenantAwareObjectDatabase<Vendor> vendorDatabase;
	
	@Autowired
	private BootstrapThemeService themeResolver; 
	
	@Override
	public String getIcon() {
		return "fa-chart-line-up";
	}

	@Override
	public String getBundle() {
		return "orders";
	}

	@Override
	public String getName() {
		return "monthlyRevenueChart";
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
		// The dark theme script is added only for dark themes, after the other theme script.
		if(themeResolver.getTheme().isDark()) {
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
		}
		
		// The policy change applies to the current response, so it covers only the page being
		// rendered.
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		// e is assigned inside the appendChild expression, capturing the col-6 div that receives
		// the dropdown.
		Element e;
		element.appendChild(
				Html.div("row").appendChild(
						e = Html.div("col-6")
				)
		);
		DropdownFormInput dropdown = new DropdownFormInput("vendor", "vendor", "crmConfig");
		dropdown.disableDecoration();
		dropdown.renderInput(e, "", false, new String[0]);
		// An empty SearchField array applies no filter, so every vendor the database returns is
		// listed.
		Collection<Vendor> vendors = vendorDatabase.searchObjects(Vendor.class, new SearchField[0]);
		Iterator<Vendor> iterator = vendors.iterator();
		// With no vendors, no values are rendered into the dropdown. Otherwise the first vendor in
		// iteration order is preselected.
		if(iterator.hasNext()) {
			dropdown.renderCollectionValues(vendors, iterator.next().getUuid());
		}

		element.appendChild(new Element("div").attr("id", "monthlyRevenueChart").addClass("w-100 chart-height"));
		
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		// assertAdministrator throws AccessDeniedException for non-administrators, which becomes
		// false so the widget is hidden rather than failing.
		try {
			permissionService.assertAdministrator();
			return true;
		} catch(AccessDeniedException e) {
			return false;
		}
	}

}
