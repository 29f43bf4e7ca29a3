/*
 * Setup wizard section registered as "branding", with 9999 passed to the base constructor. Its
 * review step adds a single theme row, section processing renders nothing, and finishing is left
 * to the base class.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BrandingSection extends SetupSection {

	public BrandingSection() {
		super("branding", 9999);
	}

	@Override
	public void processReview(Document document, WizardState state) {
		createReviewRow("branding", "theme");
	}

	@Override
	protected void processSection(Document document, Element element, Page page) throws IOException {
		
	}

	@Override
	public void finish(WizardState state) {
		super.finish(state);
	}	
	
}
