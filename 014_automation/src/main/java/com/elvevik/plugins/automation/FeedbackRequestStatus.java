/*
 * Wraps one FeedbackMessage as an entity status that is already marked successful.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.json.EntityStatus;
import com.elvevik.api.tasks.FeedbackMessage;

public class FeedbackRequestStatus extends EntityStatus<FeedbackMessage> {

	public FeedbackRequestStatus(FeedbackMessage resource) {
		super(resource);
		setSuccess(true);
	}

}
