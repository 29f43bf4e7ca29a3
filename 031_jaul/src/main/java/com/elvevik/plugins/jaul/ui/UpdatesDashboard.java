/*
 * A dashboard widget that shows the update phase and compares the installed version with any
 * available one. Only administrators are shown it.
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.jaul.JaulService;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class UpdatesDashboard implements DashboardWidget {

	@Autowired
	private JaulService jaulService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Override
	public String getIcon() {
		return "fa-cloud-download";
	}

	@Override
	public String getBundle() {
		return "jaul";
	}

	@Override
	public String getName() {
		return "updates";
	}

	@Override
	public boolean hasHelp() {
		return false;
	}

	@Override
	public void renderWidget(Document systemDoc, Element el) {

		UpdateUiHelpers.setStyleForPhase(el.getElementById("phase"), jaulService.getPhase());
		
		// With a version available, the check-again control is revealed and the no-update block is
		// dropped. Without one, the update-available block is dropped instead. The installed
		// version is filled in either way.
		jaulService.getAvailableVersion().ifPresentOrElse(v -> {
			el.getElementById("checkAgain").removeClass("d-none");
			el.getElementById("noUpdateAvailable").remove();
			el.getElementById("availableVersion").text(v);
			el.getElementById("installedVersion").text(jaulService.getVersion());
		}, () -> {
			el.getElementById("updateAvailable").remove();
			el.getElementById("installedVersion").text(jaulService.getVersion());
		});
		
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		// The permission check signals failure by throwing, so AccessDeniedException is turned
		// into a false result here.
		try {
			permissionService.assertAdministrator();
			return true;
		} catch(AccessDeniedException e) {
			return false;
		}
	}

}
