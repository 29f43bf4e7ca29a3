/*
 * Renders an authenticated chat page for one SSH device at device-chat/{uuid}. It stamps the uuid
 * onto the body, shows the device's name and info, and switches the sidebar button to light
 * styling when the theme is not dark.
 */
package com.elvevik.plugins.proxy.ai;

import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceService;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "device-chat/{uuid}")
@PageDependencies(extensions = {"jquery",
								"bootstrap",
								 "fontawesome",
								 "elvevik-utils"})
@PageProcessors(extensions = {"help", "i18n"})
public class AISystemChatPage extends AuthenticatedPage {

	String uuid;
	
	@Autowired
	private BootstrapThemeService themeService;

	@Autowired
	private SSHDeviceService deviceService;
	
	public String getUri() {
		return "device-chat";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		// selectFirst returns null when nothing matches, so the template must contain body,
		// #deviceInfo and #sidebarButton i, or this method throws.
		document.selectFirst("body").attr("uuid", uuid);

		SSHDevice device = deviceService.getObjectByUUID(uuid);
		// For a device named web01 with info Ubuntu, the appended text is web01 - Ubuntu.
		document.selectFirst("#deviceInfo").appendText(String.format("%s - %s", device.getName(), device.getDeviceInfo()));

		if(!themeService.getTheme().isDark()) {
			document.selectFirst("#sidebarButton i").removeClass("btn-dark").addClass("btn-light");
		}
	}
}
