/*
 * Shows an action only for objects that have a "reseller" child and whose "state" value names the
 * COMPLETED order state.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;
import com.elvevik.plugins.orders.OrderState;

public class ResellerRenewalFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		
		// Objects without a reseller return false before their state is read, so a missing state
		// cannot throw here.
		if(object.getChild("reseller") != null) {
		
			OrderState state = OrderState.valueOf((String) object.getValue("state"));
			switch(state) {
				case COMPLETED:
					return true;
				default:
					return false;
			
			}
		}
		
		return false;
	}

}
