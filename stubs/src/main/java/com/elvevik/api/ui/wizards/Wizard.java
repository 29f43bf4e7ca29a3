/*
 * Stand-in for the platform that loads these plug-ins: the wizard run the current request works on.
 */
package com.elvevik.api.ui.wizards;

public class Wizard {

	/**
	 * The state of the wizard page being served on this thread, or null.
	 */
	public static WizardState getCurrentState() {
		return WizardState.current();
	}
}
