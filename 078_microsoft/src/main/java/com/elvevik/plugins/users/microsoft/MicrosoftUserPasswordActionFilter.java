package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

/**
 * Offers the set-password action on the rows of Microsoft users.
 */
public class MicrosoftUserPasswordActionFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		return MicrosoftUser.RESOURCE_KEY.equals(object.getResourceKey());
	}
}
