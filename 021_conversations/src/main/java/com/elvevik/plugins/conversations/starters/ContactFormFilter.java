/*
 * Shows a table action only for objects whose resource key is exactly "contactForm" and hides it
 * for every other key.
 */
package com.elvevik.plugins.conversations.starters;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class ContactFormFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		switch(object.getResourceKey()) {
		case "contactForm":
			return true;
		default:
			return false;
		}
	}

}
