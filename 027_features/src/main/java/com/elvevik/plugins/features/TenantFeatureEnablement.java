package com.elvevik.plugins.features;

import java.util.Set;

/**
 * Where a plug-in offers one (a bean), it decides the features of the current tenant instead of the
 * licence edition, and whether the licence is shown at all.
 */
public interface TenantFeatureEnablement {

	/**
	 * Whether the tenant's licence is shown and managed (About page, licence menu).
	 */
	boolean isLicenseEnabled();

	boolean isEnabled(String resourceKey);

	/**
	 * The features the tenant has: their keys or the features themselves, as the implementation
	 * holds them.
	 */
	Set<?> getEnabledFeatures();
}
