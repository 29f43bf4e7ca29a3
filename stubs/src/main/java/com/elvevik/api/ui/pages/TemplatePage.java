/*
 * Stand-in for the platform that loads these plug-ins: a signed-in page about the objects of one
 * template (by default that of resourceKey). Once the page extenders' checks pass, onCreate runs,
 * then doGenerateTemplateContent.
 */
package com.elvevik.api.ui.pages;

import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.AuthenticatedPage;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class TemplatePage extends AuthenticatedPage {

	@Autowired
	protected TemplateService templateService;

	protected String resourceKey;

	protected String displayKey;

	public ObjectTemplate getTemplate() {
		return templateService.get(resourceKey);
	}

	public abstract FieldView getScope();

	public void onCreate() throws FileNotFoundException {
	}

	protected void doGenerateTemplateContent(Document document) throws FileNotFoundException, IOException {
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		onCreate();
		doGenerateTemplateContent(document);
	}
}
