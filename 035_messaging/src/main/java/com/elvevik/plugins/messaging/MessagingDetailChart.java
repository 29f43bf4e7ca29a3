/*
 * Dashboard widget that lays out the page for a messaging usage chart and is shown only to
 * administrators. renderWidget loads the amCharts 5 scripts and allows inline scripts in the
 * response's script policy. It then emits a message-type dropdown and an empty chart container.
 * The container's id equals the widget name, since both come from RESOURCE_KEY.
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
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.dashboard.WidgetPlacement;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class MessagingDetailChart implements DashboardWidget {
	
	/**
	 * Serves as both the widget name and the id of the chart div, so a script that finds the chart
	 * by id depends on this value.
	 */
	private static final String RESOURCE_KEY = "messagingDetailChart";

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
		return "messagingConfig";
	}

	@Override
	public String getName() {
		return RESOURCE_KEY;
	}

	@Override
	public WidgetPlacement getPlacement() {
		return WidgetPlacement.EXPANDED_BOTTOM;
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
		// The animated theme is always loaded; the dark theme script is added only when the
		// current theme is dark.
		if(themeResolver.getTheme().isDark()) {
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
		}
		
		// Adds unsafe-inline to this response's script-src policy so inline page scripts, such as
		// one drawing the chart, can run.
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");	
		
		Element row;
		element.appendChild(row = new Element("div").addClass("row"));
		
		Element e;
		row.appendChild(e = new Element("div").addClass("col-6"));
		
		DropdownFormInput dropdown = new DropdownFormInput("messageType", "messageType", "messageType");
		dropdown.disableDecoration();
		// The input is rendered with an empty value before its two options are added, and SMS is
		// then preselected.
		dropdown.renderInput(e, "", false, new String[] {});
		dropdown.addInputValue("SMS", "SMS");
		dropdown.addInputValue("EMAIL", "EMAIL");
		dropdown.setSelectedValue("SMS", "SMS");
		
		
		// Rendered empty here; script fills it by looking up its id.
		element.appendChild(
				new Element("div")
				.attr("id",  RESOURCE_KEY)
				.addClass("w-100 chart-height")
		);
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		// A non-administrator makes assertAdministrator throw AccessDeniedException, which becomes
		// false so the widget is hidden instead of failing the page.
		try {
			permissionService.assertAdministrator();
			return true;
		} catch (AccessDeniedException e) {
			return false;
		}
	}

}
