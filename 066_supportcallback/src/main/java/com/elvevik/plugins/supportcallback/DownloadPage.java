/*
 * Serves the callback client download page and supplies its update feed, product text and product
 * name.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.appdownloads.AbstractDownloadPage;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "download-callback-client")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n"  })
public class DownloadPage extends AbstractDownloadPage {
	
	// This must match the path in the RequestPage annotation.
	public String getUri() {
		return "download-callback-client";
	}

	@Override
	protected String updateUrl() {
		return "https://downloads.example/callback-service/stable/updates.xml";
	}

	@Override
	protected String productInfo() {
		// The text comes from the "sshDevice" bundle in the JVM's default locale, not the
		// requesting user's locale.
		return i18nService.format("sshDevice", Locale.getDefault(),"downloadPage.info");
	}

	@Override
	protected String productName() {
		// A fixed name that is not translated.
		return "Callback Client";
	}

}
