/*
 * Describes one product: a fixed display name and code, the running application's version, an HTML
 * attribution line, and the support-callback product id.
 */
package com.elvevik.plugins.supportcallback.product;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

/**
 * Lets pf4j discover this class as an extension.
 */
@Extension
public class SupportCallback implements Product {

	@Override
	public String getName() {
		return "Support Callback";
	}

	@Override
	public String getVersion() {
		// Read from ApplicationVersion, so it follows the application's version rather than a
		// constant.
		return ApplicationVersion.getVersion();
	}

	@Override
	public String getPoweredBy() {
		// The string holds HTML anchor tags, not plain text.
		return "Powered by <a href=\"https://vendor.example\">SSH Proxy</a> from <a href=\"https://vendor.example\">Example Software Ltd</a>.";
	}

	@Override
	public String getProductCode() {
		return "SPRTCLBCK";
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.SUPPORT_CALLBACK;
	}

}
