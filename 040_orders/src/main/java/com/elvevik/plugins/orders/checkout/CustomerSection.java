/*
 * Thin DefaultWizardSection subclass that passes its constructor arguments to the superclass,
 * giving customer wizard sections a shared base type.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.ui.wizards.DefaultWizardSection;

public class CustomerSection extends DefaultWizardSection {

	public CustomerSection(String bundle, Integer weight) {
		super(bundle, weight);
	}
	
	public CustomerSection(String bundle, String name, String resource, Integer weight) {
		super(bundle, name, resource, weight);
	}
}
