/*
 * Download page served at the download-secure-node path. It gives the download base page an update
 * feed address, a product name and an info text. The info text comes from the secureNodes bundle
 * in the JVM's default locale, not in the requesting user's locale.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.jaul.ui.AbstractDownloadPage;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "download-secure-node")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = { "i18n" })
public class SecureNodeDownloadPage extends AbstractDownloadPage {

	@Override
	public String getUri() {
		return "download-secure-node";
	}

	@Override
	protected String updateUrl() {
		return "https://updates.example/secure-node/updateable_installer/continuous/updates.xml";
	}

	@Override
	protected String productInfo() {
		return i18nService.format(SecureNodeClient.RESOURCE_KEY, Locale.getDefault(), "downloadPage.info");
	}

	@Override
	protected String productName() {
		return "Secure Node";
	}

}
