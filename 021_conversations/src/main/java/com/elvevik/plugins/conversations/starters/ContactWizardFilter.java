/*
 * Shows a table action only for objects whose resource key is exactly "contactWizard" and hides it
 * for every other key.
 */
package com.elvevik.plugins.conversations.starters;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class ContactWizardFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		switch(object.getResourceKey()) {
		case "contactWizard":
			return true;
		default:
			return false;
		}
	}

}
