/*
 * Stand-in for the platform that loads these plug-ins: beans told of each tenant at start, as that
 * tenant (newSchema: its store was just made; always so for the in-memory stand-in).
 */
package com.elvevik.api.tenant;

public interface TenantAware {

	default void initializeTenant(Tenant tenant, boolean newSchema) {
	}

	/**
	 * Told, as the tenant, once every tenant is set up at start; in ascending order.
	 */
	default void tenantStarted(Tenant tenant) {
	}

	default Integer getOrder() {
		return 0;
	}

	/**
	 * Told, as the tenant, when the tenant is deleted.
	 */
	default void deleteTenant(Tenant tenant) {
	}

	/**
	 * The stand-in sets the system tenant up through initializeTenant, or through this where a bean
	 * has this and no initializeTenant of its own.
	 */
	default void initializeSystem(boolean newSchema) {
	}
}
