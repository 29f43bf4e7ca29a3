/*
 * Hides an action for orders in COMPLETED, CANCELLED, SUPERCEEDED or PENDING state and shows it
 * for every other state.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class CheckoutOrderFilter implements ActionFilter {

	@Override
	public boolean showAction(AbstractObject object) {
		// valueOf throws IllegalArgumentException if the stored state string names no OrderState
		// constant.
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
