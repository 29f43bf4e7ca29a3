/*
 * Stand-in for the platform that loads these plug-ins: the section class of a wizard that takes no
 * sections from other plug-ins (no bean is of this class).
 */
package com.elvevik.api.ui.wizards;

public final class NoOpWizardSection extends DefaultWizardSection {

	private NoOpWizardSection() {
		super(null, 0);
	}
}
