package com.elvevik.plugins.alerts;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

public interface DismissalService {

	/**
	 * Hides the alert as the dismission says. An alert dismissed NEVER stays shown.
	 */
	void dismiss(Tenant tenant, User user, AlertInstance alert, Alert.Dismission dismission);

	boolean isDismissed(Tenant tenant, User user, AlertInstance alert);
}
