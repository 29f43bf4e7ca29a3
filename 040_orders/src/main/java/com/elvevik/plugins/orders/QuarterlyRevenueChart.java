/*
 * Dashboard widget, offered only to administrators, that prepares a page for a quarterly revenue
 * chart. It loads the amCharts scripts into the head, permits inline scripts in the response's
 * content security policy, renders a vendor dropdown, and appends an empty div with id
 * quarterlyRevenueChart as the chart container.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.plugins.dashboard.DashboardWidget;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class QuarterlyRevenueChart implements DashboardWidget {

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private TenantAwareObjectDatabase<Vendor> vendorDatabase; 
	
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
		return "quarterlyRevenueChart";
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
		
		// Adds unsafe-inline to script-src for this response only.
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		Element e;
		element.appendChild(e = new Element("div"));
		
		DropdownFormInput dropdown = new DropdownFormInput("vendorQ", "vendor", "crmConfig");
		dropdown.disableDecoration();
		dropdown.renderInput(e, "", false);
		Collection<Vendor> vendors = vendorDatabase.searchObjects(Vendor.class);
		// Preselect the first vendor, if there is one
		for(Iterator<Vendor> it = vendors.iterator();it.hasNext(); ) {
			// The break makes this run at most once: it passes all vendors with the first vendor's
			// uuid selected. With no vendors, renderCollectionValues is never called.
			dropdown.renderCollectionValues(vendors, it.next().getUuid());
			break;
		}
		
		element.appendChild(
				new Element("div").attr("id", "quarterlyRevenueChart").
				addClass("w-100 chart-height"));	
		
	}

	@Override
	public Integer weight() {
		return 0;
	}
	
	@Override
	public boolean wantsDisplay() {
		// Uses the assertion as a test: the widget is hidden only when AccessDeniedException is
		// thrown, and other exceptions still propagate.
		try {
			permissionService.assertAdministrator();
			return true;
		} catch (AccessDeniedException e) {
			return false;
		}
	}
}
