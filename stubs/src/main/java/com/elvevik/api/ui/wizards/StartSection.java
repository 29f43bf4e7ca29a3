/*
 * Stand-in for the platform that loads these plug-ins: the first step of a wizard, showing a
 * heading and a text (HTML) before the steps that ask for input.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.ui.Page;

import java.io.IOException;

import org.jsoup.nodes.Document;

public class StartSection extends DefaultWizardSection {

	private final String name;
	private final String heading;
	private final String content;

	public StartSection(AbstractWizard wizard, String name, String heading, String content) {
		super(wizard.getBundle(), "startSection", 0);
		this.name = name;
		this.heading = heading;
		this.content = content;
	}

	@Override
	public void render(Document document, WizardState state, Page page) throws IOException {
		var into = document.getElementById("wizardContent");
		into.appendElement("h2").text(heading == null ? name : heading);
		into.appendElement("div").html(content == null ? "" : content);
	}
}
