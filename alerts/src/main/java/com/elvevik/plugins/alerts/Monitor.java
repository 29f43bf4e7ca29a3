package com.elvevik.plugins.alerts;

import java.util.Optional;

/**
 * A source of one alert. Every bean of this type is queried each time alerts are listed, as the
 * tenant and user they are listed for.
 */
public interface Monitor {

	/**
	 * SYSTEM: listed for the system tenant only; TENANT: for each tenant; both for administrators,
	 * and dismissed for all of them at once. USER: listed for every user, each dismissing for
	 * themselves.
	 */
	enum Scope {
		SYSTEM, TENANT, USER
	}

	Optional<Alert> query();

	default Scope scope() {
		return Scope.TENANT;
	}
}
