/*
 * Stand-in for the platform that loads these plug-ins: the wizard run of the current request.
 */
package com.elvevik.api.ui.wizards;

public class Wizard {

	public static WizardState getCurrentState() {
		return WizardState.current();
	}
}
