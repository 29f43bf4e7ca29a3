/*
 * Configures the shared download page for the credential provider. The page is served at the
 * "download-credentials-provider" path with the listed script dependencies and i18n processor.
 * AbstractDownloadPage supplies the page itself and calls these overrides for the update manifest
 * location, the product name and the description text.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.appdownloads.AbstractDownloadPage;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "download-credentials-provider")
@PageDependencies(
		extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" }
)
@PageProcessors(extensions=  { "i18n" })
public class WindowsCredentialProviderDownloadPage extends AbstractDownloadPage {

	@Override
	public String getUri() {
		return "download-credentials-provider";
	}

	@Override
	protected String updateUrl() {
		return "https://desktop-updates.example/stable/updates.ini";
	}

	@Override
	protected String productInfo() {
		// The description comes from the "computers" bundle and is formatted in the JVM default
		// locale, not the viewer's.
		return i18nService.format("computers", Locale.getDefault(), "downloadPage.info");
	}

	@Override
	protected String productName() {
		return "Windows Credential Provider";
	}

}
