/*
 * Serves an authenticated page at scan/{uuid}. It runs the base authenticated content generation
 * first, then writes the uuid field onto the body element as a data-uuid attribute for page
 * scripts to read.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "scan/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = "i18n")
public class ScanPage extends AuthenticatedPage {

	String uuid;

	@Override
	public String getUri() {
		return "scan";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		// The base content must be generated before the body attribute is set on the document.
		super.generateAuthenticatedContent(document);
		
		var body = document.selectFirst("body");
		// Exposes the uuid to client-side code via the body element's data-uuid attribute.
		body.attr("data-uuid", uuid);
		
	}

}
