/*
 * Adds a dashboard widget with a mobile icon, labelled from the mobileApps bundle, which always
 * asks to be shown and embeds the enrollment QR image.
 */
package com.elvevik.plugins.sshteam.apps;

import com.elvevik.api.ui.Html;
import com.elvevik.plugins.dashboard.DashboardWidget;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;

@Extension
public class MobileAppDashboard implements DashboardWidget {

	@Override
	public String getIcon() {
		return "fa-mobile-retro";
	}

	@Override
	public String getBundle() {
		return "mobileApps";
	}

	@Override
	public String getName() {
		return "mobileApps";
	}

	@Override
	public void renderWidget(Document document, Element element, Element widgetAccessories) throws IOException {
		// Each time the image loads it calls startEnrollment, which creates a new token for the
		// viewing user.
		element.appendChild(Html.img("/ssh/mobile/qr"));
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		return true;
	}

}
