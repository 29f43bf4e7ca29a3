/*
 * Offers a download alert on every query that is never dismissed. Its action throws a PageRedirect
 * to the cached download page, which is how an alert action navigates.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.Alert.Dismission;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class WindowsConnectDownload implements Monitor {

	@Autowired
	private PageCache pageCache;
	
	public Optional<Alert> query() {

		return Optional.of(
			new Alert.Builder()
				.type(AlertType.DOWNLOAD)
				.resourceKey("alert.downloadSecureNode")
				.dismission(Dismission.NEVER)
				.bundle("secureNodes")
				.action("action.download", "fa-download", () -> {
					throw new PageRedirect(pageCache.getPage(WindowsConnectDownloadPage.class));
				}, "btn-success")
				.build());
	}

}
