/*
 * Supplies a per-user alert that offers the callback client download.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallbackDownload implements Monitor {

	@Autowired
	private PageCache pageCache;
	
	@Override
	public Scope scope() {
		return Scope.USER;
	}

	@Override
	public Optional<Alert> query() {
		
		// Never returns empty, so the alert is always present and cannot be dismissed.
		return Optional.of(new Alert.Builder()
			.type(AlertType.DOWNLOAD)
			.resourceKey("alert.downloadCallback")
			.dismission(Alert.Dismission.NEVER)
			.bundle("sshDevice")
			.action("action.download", "fa-download", () -> {
				// The action never returns normally; it throws a redirect carrying the cached
				// download page.
				throw new PageRedirect(pageCache.getPage(DownloadPage.class));
			}, "btn-success")
			.build());
	}

}
