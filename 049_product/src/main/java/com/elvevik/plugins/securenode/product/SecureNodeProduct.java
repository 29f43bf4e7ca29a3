/*
 * Declares a PF4J extension describing the Secure Node product, with a fixed name, product code
 * and identifier, and a version taken from the application at call time.
 */
package com.elvevik.plugins.securenode.product;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class SecureNodeProduct implements Product {

	@Override
	public String getName() {
		return "Secure Node";
	}

	@Override
	public String getVersion() {
		// The version is looked up on each call rather than stored, so it follows the running
		// application's version.
		return ApplicationVersion.getVersion();
	}

	@Override
	public String getPoweredBy() {
		// The returned string holds HTML anchor markup, not plain text.
		return "Powered by <a href=\"https://vendor.example\">Secure Node</a> from <a href=\"https://vendor.example\">Example Vendor Co</a>.";
	}

	@Override
	public String getProductCode() {
		return "SNODE";
	}

	/**
	 * This flag and the revenue flag below return a constant false on every call.
	 */
	@Override
	public boolean requiresRegistration() {
		return false;
	}

	@Override
	public boolean isRevenueGenerating() {
		return false;
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.SECURE_NODE;
	}
}
