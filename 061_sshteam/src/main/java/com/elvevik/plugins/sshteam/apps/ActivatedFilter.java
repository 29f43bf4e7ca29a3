/*
 * Row-action filter that shows its action only when an object's active value is Boolean.FALSE.
 */
package com.elvevik.plugins.sshteam.apps;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class ActivatedFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		return object.getValue("active") == Boolean.FALSE;
	}

}
