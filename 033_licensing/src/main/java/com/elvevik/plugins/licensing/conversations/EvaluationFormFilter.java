/*
 * Shows a table action only for rows whose resource key equals
 * EvaluationConversationStarter.RESOURCE_KEY and hides it for every other row.
 */
package com.elvevik.plugins.licensing.conversations;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class EvaluationFormFilter implements ActionFilter {
	public boolean showAction(AbstractObject object) {
		switch(object.getResourceKey())  {
		case EvaluationConversationStarter.RESOURCE_KEY:
			return true;
		default:
			return false;
		}
	}
}
