/*
 * Stand-in for the platform that loads these plug-ins: a step that a plug-in adds to a setup wizard.
 */
package com.elvevik.api.setup;

import com.elvevik.api.ui.wizards.DefaultWizardSection;

public class SetupSection extends DefaultWizardSection {

	public SetupSection(String bundle, int weight) {
		super(bundle, weight);
	}

	public SetupSection(String bundle, String resourceKey, int weight) {
		super(bundle, resourceKey, weight);
	}

	public SetupSection(String bundle, String resourceKey, String htmlResource, int weight) {
		super(bundle, resourceKey, htmlResource, weight);
	}

	/**
	 * Whether the step belongs to the system tenant's set-up alone.
	 */
	public boolean isSystem() {
		return false;
	}

	/**
	 * Whether the step runs without being shown.
	 */
	public boolean isHidden() {
		return false;
	}
}
