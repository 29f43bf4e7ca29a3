package com.elvevik.plugins.users.google;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

/**
 * Offers the set-password action on the rows of Google users.
 */
public class GoogleUserPasswordActionFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		return GoogleUser.RESOURCE_KEY.equals(object.getResourceKey());
	}
}
