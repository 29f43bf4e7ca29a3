/*
 * First wizard page, with weight 0, which renders and reviews the automation's own form. Saving it
 * always inserts the first task step with weight 1, so every automation gets at least one step
 * page.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.DefaultWizardSection;
import com.elvevik.api.ui.wizards.WizardState;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AutomationWizardSection extends DefaultWizardSection {

	public AutomationWizardSection() {
		super(AutomationWizard.RESOURCE_KEY, "automationSection", 0);
	}

	@Override
	public void processReview(Document document, WizardState state) {
		renderObjectReview(document, state);
	}

	@Override
	protected void processSection(Document document, Element element, Page page) throws IOException {
		renderObjectSection(document, getObjectName());
	}

	@Override
	public String getObjectName() {
		return Automation.RESOURCE_KEY;
	}
	
	@Override
	public void validateAndSave(UUIDEntity object, WizardState state) {
		super.validateAndSave(object, state);
		// The inserted step's weight, one above this section's 0, also becomes the suffix of that
		// step's name.
		state.insertNextPage(new AutomationStepSection(getWeight() + 1), true);
	}

}
