/*
 * Serves the contact form at embedded-form/{uuid} using the shared AbstractFormPage template, then
 * removes the first header and footer elements so that only the form content remains.
 */
package com.elvevik.plugins.conversations.starters.forms.contact;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

@Extension
@RequestPage(path = "embedded-form/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils", "elvevik-forms" })  
@PageProcessors(extensions = "i18n")
public class EmbeddedFormPage extends AbstractFormPage {

	public String getUri() {
		return "embedded-form";
	}
	
	@Override
	protected void documentComplete(Document document) throws FileNotFoundException, IOException {
		// super runs first, so the base fields are filled in before the header and footer are
		// stripped.
		super.documentComplete(document);
		
		document.selectFirst("header").remove();
		document.selectFirst("footer").remove();
	}
}
