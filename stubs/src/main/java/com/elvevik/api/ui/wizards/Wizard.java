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

	/**
	 * Drops the session's run of the wizard of that resource key, so the next visit starts anew.
	 */
	public static void clearState(String resourceKey, jakarta.servlet.http.HttpServletRequest request) {
		request.getSession().removeAttribute(AbstractWizard.attribute(resourceKey));
	}
}
