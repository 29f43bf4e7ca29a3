/*
 * Supplies a dashboard alert offering the credential provider download, and only while the tenant
 * has the "Windows Credential Provider" feature enabled. When the feature is off, query returns an
 * empty Optional and no alert appears. The alert can never be dismissed. Its download button
 * throws a PageRedirect to the cached WindowsCredentialProviderDownloadPage, so navigation happens
 * by exception rather than by a return value.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class WindowsCredentialProviderDownload implements Monitor {

	@Autowired
	private PageCache pageCache;
	
	@Override
	public Optional<Alert> query() {
		
		FeatureEnablementService svc = App.bean(FeatureEnablementService.class);
		if(!svc.isEnabled("Windows Credential Provider")) {
			return Optional.empty();
		}
		
		return Optional.of(new Alert.Builder().
				type(AlertType.DOWNLOAD).
				resourceKey("alert.downloadCredentialProvider").
				dismission(Alert.Dismission.NEVER).
				bundle("computers").
				action("action.download", "fa-download", () -> {
					throw new PageRedirect(pageCache.getPage(WindowsCredentialProviderDownloadPage.class));
				}, "btn-success").
				build());
				
	}
}
