/*
 * Renders a dashboard card comparing the current tenant's storage allocation with the space used,
 * and offers itself only while the Spaces feature is enabled. The services are injected into its
 * fields before renderWidget runs. renderWidget adds the chart library scripts and a content
 * security policy entry to the page. It then links a companion script and stylesheet if they are
 * packaged beside the class. Next it appends a chart container plus hidden inputs for remaining,
 * total and used gigabytes. If the tenant has no allocation, a plain message is shown instead.
 */
package com.elvevik.plugins.sfx.storage.spaces.ui;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.sfx.storage.spaces.SpaceAllocation;
import com.elvevik.plugins.sfx.storage.spaces.SpaceAllocationService;
import com.sshtools.common.util.IOUtils;

import java.net.URL;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SpacesDashboardWidget implements DashboardWidget {

	@Autowired
	private UsageService usageService; 
	
	@Autowired
	private SpaceAllocationService spaceService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SessionUtils sessionUtils;

	@AutowiredExtension
	private FeatureEnablementService featureService;
	
	@Override
	public String getIcon() {
		return "fa-cloud";
	}

	@Override
	public String getBundle() {
		return "sfx";
	}
	
	@Override
	public String getName() {
		return "cloudStorage.usage";
	}
	
	@Override
	public void renderWidget(Document document, Element element) {
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/radar.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
		// Adds unsafe-inline to the response's script-src policy so that inline scripts on this
		// page may run alongside the chart library.
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		// The widget script is linked only when SpacesDashboardWidget.js sits beside this class;
		// its path mirrors the package, e.g.
		// /app/script/com/elvevik/plugins/sfx/storage/spaces/ui/SpacesDashboardWidget.js.
		URL url = getClass().getResource(String.format("%s.js", getClass().getSimpleName()));
		if(Objects.nonNull(url)) {
			PageHelper.appendHeadScript(document, "/app/script/" + 
					getClass().getPackageName().replace('.', '/') + "/" +
					getClass().getSimpleName() + ".js"); 
		}
		
		// Same classpath check as for the script; a matching CSS file is linked under /app/style/
		// with the package turned into a path.
		url = getClass().getResource(String.format("%s.css", getClass().getSimpleName()));
		if(Objects.nonNull(url)) {
			PageHelper.appendStylesheet(document, "/app/style/" + 
					getClass().getPackageName().replace('.', '/') + "/" +
					getClass().getSimpleName() + ".css"); 
		}

		try {
			// A tenant without an allocation makes this lookup throw ObjectNotFoundException,
			// which jumps straight to the fallback message and skips the chart.
			SpaceAllocation alloc = spaceService.getSpaceForTenant(tenantService.getCurrentTenant());
			
			// Converts the total space text to bytes and divides by the byte count of 1GB, so a
			// total of 10GB yields 10.
			var allocated = IOUtils.fromByteSize(alloc.getTotalSpace()) / IOUtils.fromByteSize("1" +"GB");
			var usedBytes = usageService.sum("spaceUsed");
			// Used gigabytes come from the summed spaceUsed statistic in the same way. Remaining
			// is allocated minus used and goes negative when usage exceeds the allocation: 10
			// allocated and 12 used give -2.
			var usedGB = usedBytes / IOUtils.fromByteSize("1" +"GB");

			element.appendChild(Html.div().attr("id", "storageChart").addClass("w-100 storage-chart-height"))
				.appendChild(Html.input("hidden", "storageRemaining", String.valueOf(allocated - usedGB)).attr("id", "storageRemaining"))
				.appendChild(Html.input("hidden", "storageTotal", String.valueOf(allocated)).attr("id", "storageTotal"))
				.appendChild(Html.input("hidden", "storageUsed", String.valueOf(usedGB)).attr("id", "storageUsed"));
			
			// The caption is left for client-side localisation via the storage.desc key. arg0 is
			// the used bytes formatted by toByteSize, and arg1 is the raw total space text.
			element.appendChild(new Element("h6").addClass("card-title mt-3").appendChild(
					new Element("span").attr("jad:bundle", getBundle()).attr("jad:i18n", "storage.desc").
					attr("jad:arg0", String.valueOf(IOUtils.toByteSize(usedBytes))).attr("jad:arg1", String.valueOf(alloc.getTotalSpace()))
			));
			
		} catch(ObjectNotFoundException e) {
			// The fallback text is fixed English and does not pass through the bundle.
			element.appendChild(Html.span("No storage allocated!"));
		}
		
		
	}

	@Override
	public Integer weight() {
		return 9999;
	}
	
	@Override
	public boolean wantsDisplay() {
		// The widget is offered only when the Spaces feature is enabled for the current context.
		return featureService.isEnabled("Spaces");
	}
}
