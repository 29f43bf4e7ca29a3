/*
 * Wizard that creates an automation, using the automations text bundle. It starts with a single
 * AutomationWizardSection for the automation's own fields, and step sections are inserted from
 * there as tasks are added. When the transaction finishes, the automation gets a new random UUID
 * and is saved. The complete page redirects to the created automation's page.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardService;
import com.elvevik.api.ui.wizards.WizardState;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class AutomationWizard extends AbstractWizard {

	public static final String RESOURCE_KEY = "automationWizard";
	public static final String STATE_ATTR = "automationWizardState";

	@Autowired
	private App applicationService;
	
	@Autowired
	private TenantAwareObjectDatabase<Automation> automationDatabase;
	
	@Autowired
	private WizardService wizardService; 
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public String getBundle() {
		return Automation.RESOURCE_KEY;
	}

	public Page getCompletePage() throws FileNotFoundException {
		var wizard = wizardService.getWizard(RESOURCE_KEY);
		var automation = wizard.getState(Request.get()).getObject(Automation.class);
		// Nothing is rendered here: throwing UriRedirect sends the browser to the created
		// automation's page, built from its UUID.
		throw new UriRedirect("/app/ui/automation-created/" + automation.getUuid());
	}

	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		return  AutomationWizardSection.class;
	}

	@Override
	protected WizardSection getStartSection() {
		return null;
	}

	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
	
		// The section is created with new, so it is autowired by hand before being returned.
		return Arrays.asList(applicationService.autowire(new AutomationWizardSection()));
	}

	@Override
	protected void finishTransaction(WizardState state) {
		var automation = state.getObject(Automation.class);
		// A new UUID is assigned each time a transaction finishes, so every completed run of the
		// wizard stores a new record.
		automation.setUuid(UUID.randomUUID().toString());
		automationDatabase.saveOrUpdate(automation);
	}

}
