/*
 * Stand-in for the platform that loads these plug-ins: a source of the product logo shown in the
 * header.
 */
package com.elvevik.api.product;

public interface ProductLogoSource {

	/**
	 * The logo's URL.
	 */
	String getProductLogo();
}
