/*
 * Renders an administrators-only dashboard widget that offers two installer downloads and sends
 * the browser to whichever one is picked. The widget adds a single row to the given parent
 * element, containing a localized description, a dropdown of download URLs and a download button.
 * It then appends a page script that reads the dropdown's value when the button is clicked. The
 * dropdown name and the button id link the markup to that script.
 */
package com.elvevik.plugins.winlogin.credsprovider;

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

/**
 * Registered as a plugin extension, with permissionService filled in by Spring injection.
 */
@Extension
public class CredentialProviderDownloadWidget implements DashboardWidget {

	@Autowired
	private PermissionService permissionService;

	@Override
	public String getIcon() {
		return "fa-windows";
	}

	@Override
	public String getIconGroup() {
		return "fa-brands";
	}

	@Override
	public String getBundle() {
		return "windowsUser";
	}

	@Override
	public String getName() {
		return "credentialProvider";
	}

	@Override
	public void renderWidget(Document document, Element parent) {

		var row = new Element("div").addClass("row");
		parent.appendChild(row);
		
		row.appendChild(
			new Element("div")
			.addClass("col-12")
			.appendChild(
					new Element("p").attr("jad:bundle", getBundle())
					.attr("jad:i18n", "downloads.desc")
			)
		);
		
		// The name "downloadWidget" must match the input selector in the click script below, or
		// the button does nothing.
		var downloadInput = new DropdownInput("downloadWidget", getBundle());
		
		// Keyed by download URL with a display label as value; HashMap leaves the order of the two
		// entries unfixed.
		Map<String,String> versions = new HashMap<>();
		versions.put("https://downloads.example/app/api/versions/download/latest/Credential%20Provider/CredsExe/", "Windows Installer EXE");
		versions.put("https://downloads.example/app/api/versions/download/latest/Credential%20Provider/CredsMSI/", "Windows Installer MSI");
		
		
		row.appendChild(
			new Element("div")
			.addClass("col-12")
			.appendChild(
				downloadInput.renderInput()
			)
		);
		
		downloadInput.renderValues(versions, "", false);
		
		// The id "downloadButton" is what the appended script binds its click handler to; an empty
		// dropdown value leaves the page unchanged.
		row.appendChild(
			new Element("div")
			.addClass("col-12 mt-3")
			.appendChild(
				new Element("button").attr("id", "downloadButton").addClass("btn btn-primary float-end").appendChild(
					new Element("i").addClass("fa-solid fa-download pe-1")
				).appendChild(
					new Element("span")
					.attr("jad:bundle", getBundle())
					.attr("jad:i18n", "download.name")
				)		
			)
		);
		
		/* Navigates to the selected download URL when the button is clicked */
		PageHelper.appendBodyScriptSnippet(document, "$('#downloadButton').click(function(e) {\n"
		+ "	if($('input[name=\"downloadWidget\"]').val()!=='') {\n"
		+ "		window.location = $('input[name=\"downloadWidget\"]').val();\n"
		+ "	}\n"
		+ "});");

	}

	@Override
	public Integer weight() {
		return 9999;
	}

	@Override
	public boolean wantsDisplay() {
		// Visibility is decided per call by the permission service, so non-administrators never
		// get this widget.
		return permissionService.isAdministrator();
	}
	

}
