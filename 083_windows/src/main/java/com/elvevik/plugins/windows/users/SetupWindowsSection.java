/*
 * Adds a windowsUser section to a setup wizard, passing 9999 to the base constructor. On finish it
 * saves the wizard's WindowsUserConfiguration through the injected SingletonObjectDatabase.
 */
package com.elvevik.plugins.windows.users;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.wizards.WizardState;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public class SetupWindowsSection extends SetupSection {

	@Autowired
	private SingletonObjectDatabase<WindowsUserConfiguration> config;
	
	public SetupWindowsSection() {
		super("windowsUser", 9999);
	}

	/**
	 * Leaves the review document unchanged.
	 */
	public void processReview(Document document, WizardState state) {

	}

	@Override
	public void finish(WizardState state) {

		// Whatever the wizard state holds for this class is saved as is, with no checks here.
		WindowsUserConfiguration cfg = state.getObject(WindowsUserConfiguration.class);
		config.saveObject(cfg);
		
	}
}
