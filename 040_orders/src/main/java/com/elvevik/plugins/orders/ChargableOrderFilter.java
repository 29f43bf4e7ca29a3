/*
 * Shows an action only when the object's "total" value, cast to double, is greater than zero.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class ChargableOrderFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		return (double)object.getValue("total") > 0;
	}

}
