package com.elvevik.plugins.features;

/**
 * A bean that may grant a feature key that the edition or the tenant's features do not.
 */
public interface DynamicFeature {

	boolean isEnabled(String resourceKey);
}
