/*
 * Download page for the Windows Connect client, served at the path set in @RequestPage. It
 * supplies the product name, a localized description from the secureNodes bundle and the update
 * descriptor location, and adjusts how media architectures map to downloads.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.appdownloads.AbstractDownloadPage;
import com.sshtools.jaul.UpdateDescriptor;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "download-windows-connect")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = { "i18n" })
public class WindowsConnectDownloadPage extends AbstractDownloadPage {

	// Returns the same path as the @RequestPage annotation.
	public String getUri() {
		return "download-windows-connect";
	}
	
	protected String updateUrl() {
		return "https://downloads.example/windows-connect/stable/updates.xml";
	}
	
	protected String productInfo() {
		// Formats with the JVM default locale, not the locale of the request.
		return i18nService.format("secureNodes", Locale.getDefault(), "downloadPage.info");
	}

	protected String productName() {
		return "Windows Connect";
	}
	
	@Override
	protected String resolveArchStr(UpdateDescriptor.MediaKey key) {
		// Cross-platform Windows media is resolved as the x86_64 build
		if(key.os().equals(UpdateDescriptor.MediaOS.WINDOWS) && key.arch().equals(UpdateDescriptor.MediaArch.XPLATFORM)) {
			// Only the architecture is replaced; the media type and variant are kept, so the
			// lookup matches the x86_64 entry of the same kind.
			return super.resolveArchStr(new UpdateDescriptor.MediaKey(UpdateDescriptor.MediaOS.WINDOWS, UpdateDescriptor.MediaArch.X86_64, key.type(), key.variant()));
		} else
			return super.resolveArchStr(key);
	}
}
