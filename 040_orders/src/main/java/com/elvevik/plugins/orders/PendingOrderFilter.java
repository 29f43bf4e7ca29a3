/*
 * Shows the action only for DRAFT, CHECKOUT, QUOTED or RENEWAL orders; valueOf throws if the
 * stored state string names no constant.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class PendingOrderFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		OrderState state = OrderState.valueOf((String)object.getValue("state"));
		switch(state) {
		case COMPLETED:
		case CANCELLED:
		case SUPERCEEDED:
		case PENDING:
			return false;
		default:
			return true;
		}
	}

}
