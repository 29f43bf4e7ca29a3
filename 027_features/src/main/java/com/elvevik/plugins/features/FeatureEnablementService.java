/*
 * Declares queries for enabled feature names, known feature names and features by group; isEnabled
 * may throw TenantRequiredException.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.permissions.FeatureGroup;

import java.util.Set;

public interface FeatureEnablementService {

	boolean isEnabled(String feature) throws TenantRequiredException;

	Set<String> getEnabledFeatures();

	void assertFeature(String feature);

	boolean isFeature(String feature);

	Set<String> allFeatures();

	Set<String> getFeaturesByGroup(FeatureGroup featureGroup);

}
