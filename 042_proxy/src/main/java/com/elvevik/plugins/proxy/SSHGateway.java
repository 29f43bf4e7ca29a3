/*
 * Describes the on-premises SSH Gateway product to the host as a plugin extension: a fixed name,
 * product code and product id, plus an HTML credit line for display.
 */
package com.elvevik.plugins.proxy;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class SSHGateway implements Product {

	@Override
	public String getName() {
		return "SSH Gateway";
	}

	@Override
	public String getVersion() {
		// Reports the running application's version, so it follows the application build rather
		// than being fixed here.
		return ApplicationVersion.getVersion();
	}

	@Override
	public String getPoweredBy() {
		return "Powered by <a href=\"https://vendor.example\">SSH Gateway</a> from <a href=\"https://vendor.example\">Example Vendor</a>.";
	}

	@Override
	public String getProductCode() {
		return "SSHGATE";
	}

    @Override
    public ProductService.ProductId getProductId() {
        return ProductService.ProductId.SSH_GATEWAY_ONPREM;
    }

}
