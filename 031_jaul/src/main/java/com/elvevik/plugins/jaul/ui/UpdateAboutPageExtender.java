/*
 * Adds update controls to the About page, only on the system tenant and only for administrators.
 * processStart must run first, because it appends the template's elements inside the abouts
 * element. processEnd then finds those elements by id to show the release phase and to keep either
 * the update-available or the no-update block. It also appends the branch to the version.
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.TemplatedPageExtender;
import com.elvevik.api.ui.pages.About;
import com.elvevik.plugins.jaul.JaulService;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class UpdateAboutPageExtender implements TemplatedPageExtender {

	
	@Autowired
	private JaulService jaulService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private PermissionService permissionService;
	
	public boolean isExtending(Page page, String uri) {
		return page instanceof About 
				&& tenantService.isSystemTenant() 
				&& permissionService.isAdministrator();
	}

	public void processStart(Document doc, String uri, Page page) {
		var abouts = doc.getElementById("abouts");
		template().stream().forEach(abouts::appendChild);
		// The button's jad:arg0 attribute carries the available version, so it is set only when a
		// version exists.
		jaulService.getAvailableVersion().ifPresent(v -> abouts.getElementById("updateButton").attr("jad:arg0", v));
	}
	
	public void processEnd(Document document, String uri, Page page) {
		var abouts = document.getElementById("abouts");
		UpdateUiHelpers.setStyleForPhase(abouts.getElementById("phase"), jaulService.getPhase());
		jaulService.getAvailableVersion().ifPresentOrElse(v -> {
			abouts.getElementById("checkAgain").removeClass("d-none");
			abouts.getElementById("noUpdateAvailable").remove();
		}, () ->  {
			abouts.getElementById("updateAvailable").remove();
		});

		jaulService.getBranch().ifPresent( v-> {
			// For example, version text 3.2 with branch dev becomes 3.2:dev.
			document.getElementById("version").text(document.getElementById("version").text() + ":" + v);
		});
	}
}
