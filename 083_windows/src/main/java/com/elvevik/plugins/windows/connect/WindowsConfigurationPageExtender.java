/*
 * Page extension that, for any URI ending in the Windows user configuration path, removes the
 * cancel button from the parsed HTML document.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

/**
 * Removes the cancel button from the Windows user configuration page.
 */
@Extension
public class WindowsConfigurationPageExtender implements HtmlPageExtender {

	@Override
	public boolean isExtending(Page page, String uri) {
		return uri.endsWith("config/windowsUserConfiguration");
	}

	@Override
	public void processEnd(org.jsoup.nodes.Document doc, String uri, Page page) throws FileNotFoundException {
		// Removes only the first element with id cancelButton; the page is expected to contain
		// one.
		doc.selectFirst("#cancelButton").remove();
	}

}
