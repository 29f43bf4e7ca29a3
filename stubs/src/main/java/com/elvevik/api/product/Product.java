/*
 * Stand-in for the platform that loads these plug-ins: a product the program can run as.
 */
package com.elvevik.api.product;

import com.elvevik.api.app.ApplicationVersion;

public interface Product {

	String getName();

	String getProductCode();

	/**
	 * The product's id, or null for a product that names none.
	 */
	default ProductService.ProductId getProductId() {
		return null;
	}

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

	/**
	 * True unless the product says otherwise: a product that does not say is sold under a licence, so
	 * the licence checks apply to it.
	 */
	default boolean isRevenueGenerating() {
		return true;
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

	/**
	 * The URL of the product's logo, or null for none.
	 */
	default String getLogoResource() {
		return null;
	}

	/**
	 * The URL of the product's favicon, or null for none.
	 */
	default String getFaviconResource() {
		return null;
	}
}
