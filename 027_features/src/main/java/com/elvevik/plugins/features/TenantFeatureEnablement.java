package com.elvevik.plugins.features;

import com.elvevik.api.permissions.LicensedFeature;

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

	/**
	 * Whether the tenant has the feature: its key among the enabled features (by key, or as a
	 * feature of that key).
	 */
	default boolean isEnabled(String resourceKey) {
		return getEnabledFeatures().stream().anyMatch(f -> resourceKey.equals(f)
				|| (f instanceof LicensedFeature feature && feature.value().equals(resourceKey)));
	}

	default void initializeSystem(boolean newSchema) {
	}

	/**
	 * The features the tenant has: their keys or the features themselves, as the implementation
	 * holds them.
	 */
	Set<?> getEnabledFeatures();
}
