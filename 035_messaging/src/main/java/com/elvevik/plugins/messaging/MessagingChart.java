/*
 * Dashboard widget that sets up the messaging chart area for administrators. renderWidget adds the
 * chart library scripts to the page head and picks the dark theme script only when the current
 * theme is dark. It also widens the response's script policy and appends an empty div whose id is
 * RESOURCE_KEY, the same string getName returns. wantsDisplay decides on each call whether the
 * widget appears.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.dashboard.WidgetPlacement;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class MessagingChart implements DashboardWidget {

	private static final String RESOURCE_KEY = "messagingChart";
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private BootstrapThemeService themeResolver;
	
	@Override
	public String getIcon() {
		return "fa-messages";
	}

	@Override
	public String getBundle() {
		return "messagingConfig";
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
	public WidgetPlacement getPlacement() {
		return WidgetPlacement.EXPANDED_BOTTOM;
	}

	@Override
	public void renderWidget(Document document, Element parent, Element accessories)
			throws IOException {
		
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
		
		// Dark.js is added only for dark themes, while Animated.js is loaded every time.
		if(themeResolver.getTheme().isDark()) {
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
		}
		
		// Adds unsafe-inline to the script-src directive of the current response's content
		// security policy, so inline script on this page can run.
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		var row = new Element("div").attr("id", RESOURCE_KEY).addClass("w-100 chart-height");
		parent.appendChild(row);
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		try {
			// assertAdministrator reports a non-administrator with AccessDeniedException, which
			// becomes false. Any other exception still propagates.
			permissionService.assertAdministrator();
			return true;
		} catch(AccessDeniedException e) {
			return false;
		}
	}

}
