package com.elvevik.plugins.alerts;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

import java.util.List;

public interface AlertsService {

	/**
	 * The alerts of this type that the monitors raise for the tenant and user, less those the
	 * user has dismissed.
	 */
	List<AlertInstance> alerts(Tenant tenant, User user, AlertType type);

	/**
	 * All alerts the monitors raise for the tenant and user, less those dismissed.
	 */
	List<AlertInstance> alerts(Tenant tenant, User user);
}
