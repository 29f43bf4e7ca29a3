/*
 * Monitor that returns a present download alert from every query, in the secureNodes bundle, and
 * the alert can never be dismissed. Its download action sends the user to the Secure Node download
 * page by throwing a PageRedirect that carries the cached page instance.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecureNodeDownload implements Monitor {

	@Autowired
	private PageCache pageCache;

	@Override
	public Optional<Alert> query() {
		return Optional.of(new Alert.Builder().type(AlertType.DOWNLOAD).resourceKey("alert.downloadSecureNode").dismission(Alert.Dismission.NEVER).bundle(SecureNodeClient.RESOURCE_KEY)
				.action("action.download", "fa-download", () -> {
					throw new PageRedirect(pageCache.getPage(SecureNodeDownloadPage.class));
				}, "btn-success").build());
	}

}
