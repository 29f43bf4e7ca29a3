/*
 * Dashboard widget for administrators that loads the charting scripts and renders a time-span
 * selector above an empty chart container. It uses the same bundle name as the breach
 * configuration.
 */
package com.elvevik.plugins.breach;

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

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class PasswordBreachChart implements DashboardWidget {

	private static final String RESOURCE_KEY = "passwordBreachChart";
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private BootstrapThemeService themeResolver;

	public String getIcon() {
		return "fa-chart-line-up";
	}

	@Override
	public String getBundle() {
		return "passwordBreachConfig";
	}

	@Override
	public String getName() {
		return RESOURCE_KEY;
	}

	@Override
	public DashboardType getType() {
		return BasicDashboardTypes.SERVER_INFORMATION;
	}

	@Override
	public void renderWidget(Document document, Element element, Element widgetAccessories) throws IOException {
		// The base library, XY charts and the animated theme are always added; the dark theme is
		// added only when the current Bootstrap theme is dark.
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
		
		if(themeResolver.getTheme().isDark()) {
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
		}
		
		// Permits inline scripts in the script-src policy of this response.
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		// A row holds a half-width column with the dropdown, and the chart container is appended
		// after that row.
		var row = new Element("div").addClass("row");
		element.appendChild(row);
		
		var col1 = new Element("div").addClass("col-6");
		row.appendChild(col1);
		// Options run from 7 to 90 days, with 7 preselected.
		var ts = new DropdownFormInput("timeSpan", "timeSpan", "timeSpan");
		ts.disableDecoration();
		ts.renderInput(col1, "", false);
		ts.addInputValue("7", "7 Days");
		ts.addInputValue("14", "14 Days");
		ts.addInputValue("30", "30 Days");
		ts.addInputValue("60", "60 Days");
		ts.addInputValue("90", "90 Days");
		ts.setSelectedValue("7", "7 Days");
		
		// The fixed id passwordBreachChart is the only handle for locating this container;
		// chart-height sets its size.
		var div = new Element("div");
		div.attr("id", "passwordBreachChart");
		div.addClass("w-100 chart-height");
		
		element.appendChild(div);
		
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		// assertAdministrator throws AccessDeniedException for non-administrators, which maps to
		// false; any other exception propagates.
		try {
			permissionService.assertAdministrator();
			return true;
		} catch (AccessDeniedException e) {
			return false;
		}
	}
}
