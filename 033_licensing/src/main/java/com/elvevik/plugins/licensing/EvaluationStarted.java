/*
 * Spring-managed HTML page served at the evaluation-started path, loaded with the Bootstrap and
 * Font Awesome extensions and run through the i18n processor. Its content comes entirely from the
 * base page's own generation step, because the override adds nothing.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "evaluation-started")
@PageDependencies(extensions = { "bootstrap", "fontawesome"})
@PageProcessors(extensions = { "i18n"})
public class EvaluationStarted extends HtmlPage {

	String uuid;
	
	@Override
	public String getUri() {
		return "evaluation-started";
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		
		super.generateContent(document);
		
	}
	
}
