/*
 * Decides whether the post-invoice row action is offered for an object: it is hidden whenever the
 * Xero configuration is disabled, and otherwise shown only when the object's state is COMPLETED,
 * CANCELLED or SUPERCEEDED.
 */
package com.elvevik.plugins.licensing.xero;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

import org.springframework.beans.factory.annotation.Autowired;

public class PostInvoiceFilter implements ActionFilter {

	@Autowired
	private SingletonObjectDatabase<XeroConfiguration> xero;

	@Override
	public boolean showAction(AbstractObject obj) {
		if(!xero.getObject(XeroConfiguration.class).getEnabled()) {
			return false;
		}
		switch((String) obj.getValue("state")) {
		case "COMPLETED":
		case "CANCELLED":
		case "SUPERCEEDED":
			return true;
		default:
			return false;
		}
	}

}
