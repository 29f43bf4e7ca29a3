/*
 * Shows an action only when the object's publicVersion string is not "true" in any letter case;
 * null counts as not public.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class ReleaseFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		return Boolean.TRUE!=Boolean.parseBoolean((String)object.getValue("publicVersion"));
	}

}
