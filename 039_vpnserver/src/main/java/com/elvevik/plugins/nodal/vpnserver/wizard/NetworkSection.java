/*
 * Base for the network wizard's pages, which NetworkWizard names as its section class. It passes
 * its arguments to DefaultWizardSection and reports each page as not a system section.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.ui.wizards.DefaultWizardSection;

public class NetworkSection extends DefaultWizardSection {

	public NetworkSection(String bundle, Integer weight) {
		super(bundle, weight);
	}

	public NetworkSection(String bundle, String name, String resource, Integer weight) {
		super(bundle, name, resource, weight);
	}

	public NetworkSection(String bundle, String name, Class<?> resource, int weight) {
		super(bundle, name, (Class) resource, weight);
	}

	@Override
	public boolean isSystem() {
		return false;
	}
}
