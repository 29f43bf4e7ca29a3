/*
 * Unchecked exception with no custom members, declared by FeatureEnablementService.isEnabled.
 */
package com.elvevik.plugins.features;

public class TenantRequiredException extends RuntimeException {


	private static final long serialVersionUID = 4321299092386391271L;

}
