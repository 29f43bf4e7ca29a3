/*
 * Renders an administrator-only dashboard widget holding a login-type dropdown and an empty chart
 * container. renderWidget adds the amCharts 5 scripts to the page head, plus the Dark theme script
 * only when the Bootstrap theme is dark. It then allows inline scripts in the response's
 * script-src policy and builds a row with the dropdown, followed by the "windowsLoginChart" div
 * for the chart. wantsDisplay hides the widget from non-administrators and whenever the credential
 * provider feature is off.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.FeatureEnablementService;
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
public class WindowsLoginChart implements DashboardWidget {

	private static final String RESOURCE_KEY = "windowsLoginChart";

	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private BootstrapThemeService themeResolver;
	
	@Override
	public String getIcon() {
		return "fa-chart-line-up";
	}

	@Override
	public String getBundle() {
		return "windowsLoginPolicy";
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
	public void renderWidget(Document document, Element body, Element bodyScripts) throws IOException {
		
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
		
		// Light themes get only the Animated theme script; Dark.js is added on top of it just for
		// dark themes.
		if(themeResolver.getTheme().isDark()) {
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
			
		}
		
        sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		
		Element periodRow = new Element("div").addClass("row");
		body.appendChild(periodRow);
		
		Element period = new Element("div").addClass("col-6");
		periodRow.appendChild(period);
		
		DropdownFormInput dropdown = new DropdownFormInput("loginType", "loginType", "loginType");
		dropdown.disableDecoration();
		
		dropdown.renderInput(period, "", false);
		// The option values are the three targets that the /app/api/windows/loginHistory/{target}
		// endpoint accepts. "ALL" maps to windowsLoginEvent, which that endpoint counts for every
		// target.
		dropdown.addInputValue("windowsLoginEvent", "ALL");
		dropdown.addInputValue("windowsRdpPolicy", "RDP");
		dropdown.addInputValue("windowsLoginPolicy", "Desktop");
		dropdown.setSelectedValue("windowsLoginEvent", "ALL");
		
		Element canvas = new Element("div").attr("id", "windowsLoginChart").addClass("w-100 chart-height");
		body.appendChild(canvas);
	}

	@Override
	public Integer weight() {
		return 100;
	}

	@Override
	public boolean wantsDisplay() {
		try {
			// assertAdministrator refuses by throwing AccessDeniedException, which the catch turns
			// into false. The feature check is therefore reached only for administrators.
			permissionService.assertAdministrator();
			return ((FeatureEnablementService)App.bean(FeatureEnablementService.class)).isEnabled("Windows Credential Provider");
		}
		catch(AccessDeniedException e) {
			return false;
		}
		
	}

}
