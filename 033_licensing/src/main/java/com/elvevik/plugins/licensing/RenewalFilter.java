/*
 * Shows an action only for objects whose "state" value names the COMPLETED order state.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;
import com.elvevik.plugins.orders.OrderState;

public class RenewalFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		
		// Enum valueOf throws on a null or unknown state string instead of returning false.
		OrderState state = OrderState.valueOf((String) object.getValue("state"));
		switch(state) {
			case COMPLETED:
				return true;
			default:
				return false;
		
		}
	}

}
