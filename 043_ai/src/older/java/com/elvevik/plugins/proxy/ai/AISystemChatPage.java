/*
 * Renders the authenticated page for chatting with one device at device-chat/{uuid}. It stamps the
 * device UUID on the body, fills the device header, and switches the sidebar button to the light
 * style when the theme is not dark.
 */
package com.elvevik.plugins.proxy.ai;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.plugins.devices.SSHDeviceService;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

	@Component
	@RequestPage(path = "device-chat/{uuid}")
	@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
	@PageProcessors(extensions = { "help", "i18n" })
	public class AISystemChatPage extends AuthenticatedPage {
	
		// The UUID of the device being viewed, used both as a body attribute and to look up the
		// device.
		String uuid;
		
		@Autowired
		private BootstrapThemeService themeService;
		
		@AutowiredExtension
		private SSHDeviceService deviceService;
		
		@Override
		public String getUri() {
			return "device-chat";
		}
		
		@Override
		protected void generateAuthenticatedContent(Document document)
				throws FileNotFoundException, IOException {

			// Placing the UUID on the body lets the page's scripts read which device this chat is
			// for.
			document.selectFirst("body").attr("uuid", uuid);
			
			/* #deviceInfo */
			var dev = deviceService.getObjectByUUID(uuid);
			// For example, a device named web1 whose info is Ubuntu shows as "web1 - Ubuntu".
			document.selectFirst("#deviceInfo").appendText(String.format("%s - %s", dev.getName(), dev.getDeviceInfo()));
			
			if(!themeService.getTheme().isDark()) {
				// The button's dark style is replaced with the light one so it stays visible on a
				// light theme.
				document.selectFirst("#sidebarButton i").removeClass("btn-dark").addClass("btn-light");
			}
		}
	
	}
