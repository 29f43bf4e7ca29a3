/*
 * Stand-in for the platform that loads these plug-ins: which licensed features are on. The
 * stand-in has no implementation of its own and grants nothing; the implementation is a plug-in's.
 */
package com.elvevik.api.tenant;

import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;

import java.util.Set;

public interface FeatureEnablementService {

	boolean isEnabled(String feature) throws TenantRequiredException;

	/**
	 * @throws com.elvevik.api.permissions.AccessDeniedException where the feature is not on
	 */
	void assertFeature(String feature);

	boolean isFeature(String feature);

	Set<LicensedFeature> allFeatures();

	Set<LicensedFeature> getFeaturesByGroup(FeatureGroup group);

	FeatureGroup edition();

	boolean isEvaluation();
}
