/*
 * Stand-in for the platform that loads these plug-ins: a template page about one object of its
 * template, whose heading (#objectName, where the view has one) names the template.
 */
package com.elvevik.api.ui.pages;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;

public abstract class ObjectTemplatePage extends TemplatePage {

	@Override
	protected void doGenerateTemplateContent(Document document) throws FileNotFoundException, IOException {
		var heading = document.getElementById("objectName");
		if (heading != null) {
			heading.attr("jad:bundle", getTemplate().getBundle()).attr("jad:i18n", resourceKey + ".name");
		}
	}
}
