/*
 * Renders a dashboard widget, shown only to administrators, that offers the latest deploy tool
 * installers for four platforms. renderWidget appends a description, a dropdown whose option
 * values are download URLs, and a download button. When the button is clicked, the appended body
 * script reads the selected value and sets window.location to it. The id deployButton and the
 * input name deployWidget must match between the Java markup and the script. wantsDisplay asks the
 * injected permission service, so whether the widget appears depends on the current user.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.plugins.dashboard.DashboardWidget;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class DeployDownloadWidget implements DashboardWidget {

	/**
	 * Injected by Spring; only wantsDisplay uses it, to check for administrator rights.
	 */
	@Autowired
	private PermissionService permissionService; 
	
	@Override
	public String getIcon() {
		return "fa-square-terminal";
	}

	@Override
	public String getBundle() {
		return KeyServerConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getName() {
		return "deployDownloads";
	}

	@Override
	public void renderWidget(Document document, Element div) {
		
		Element row = new Element("div").addClass("row");
		div.appendChild(row);
		
		row.appendChild(new Element("div").addClass("col-12").
				appendChild(new Element("p").
						attr("jad:bundle", KeyServerConfiguration.RESOURCE_KEY).
						attr("jad:i18n", "deployDownloads.desc")));
		
		var dd = new DropdownInput("deployWidget", KeyServerConfiguration.RESOURCE_KEY);
		
		// Each key is the download URL that ends up as the input value when chosen; each value is
		// the visible label, with Linux split into RPM and DEB packages.
		Map<String,String> options = new HashMap<>();
		options.put("https://vendor.example/app/api/versions/download/latest/KDEPLOY/Windows", "Windows");
		options.put("https://vendor.example/app/api/versions/download/latest/KDEPLOY/OSX", "OSX");
		options.put("https://vendor.example/app/api/versions/download/latest/KDEPLOY/Linux RPM", "Linux RPM");
		options.put("https://vendor.example/app/api/versions/download/latest/KDEPLOY/Linux DEB", "Linux DEB");
		
		row.appendChild(new Element("div").addClass("col-12").appendChild(dd.renderInput()));
		dd.renderValues(options, "", false);
	
		row.appendChild(new Element("div").addClass("col-12 mt-3").
				appendChild(
						new Element("button").attr("id", "deployButton").
							addClass("btn btn-primary float-end").
							appendChild(new Element("i").addClass("fa-solid fa-download pe-1")).
							appendChild(new Element("span").attr("jad:bundle", "default").
									attr("jad:i18n", "download.name"))).
										addClass("col-12 mt-3"));
	
		PageHelper.appendBodyScriptSnippet(document, 
				"$('#deployButton').click(function(e) {\n" +
				"	if($('input[name=\"deployWidget\"]').val()!=='') {\n" +
				"		window.location = $('input[name=\"deployWidget\"]').val();\n" + 
				"	}\n" + 
				"});");
	}

	@Override
	public Integer weight() {
		return 9999;
	}

	@Override
	public boolean hasHelp() {
		return true;
	}

	@Override
	public boolean wantsDisplay() {
		// assertAdministrator reports denial by throwing AccessDeniedException. The catch turns
		// that into false, so a non-administrator does not see the widget and gets no error.
		try {
			permissionService.assertAdministrator();
			return true;
		} catch(AccessDeniedException e) {
			return false;
		}
	}

}
