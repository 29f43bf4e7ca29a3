/*
 * Stand-in for the platform that loads these plug-ins: a product the program can run as.
 */
package com.elvevik.api.product;

import com.elvevik.api.app.ApplicationVersion;

public interface Product {

	String getName();

	String getProductCode();

	ProductService.ProductId getProductId();

	default String getVersion() {
		return ApplicationVersion.getVersion();
	}

	default String getPoweredBy() {
		return "Powered by " + getName();
	}

	default String getVendor() {
		return "";
	}

	default boolean requiresRegistration() {
		return false;
	}

	default boolean isRevenueGenerating() {
		return false;
	}

	default boolean isTenantLicensing() {
		return false;
	}

	default boolean isUserLicensing() {
		return false;
	}

	default boolean supportsPAYG() {
		return false;
	}
}
