/*
 * Registers the SSH proxy as a PF4J extension of the Product interface, giving the host fixed
 * name, code and product id values, and taking its version from ApplicationVersion.
 */
package com.elvevik.plugins.sshproxy;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class SSHProxy implements Product {

	@Override
	public String getName() {
		return "SSH Proxy";
	}

	@Override
	public String getVersion() {
		return ApplicationVersion.getVersion();
	}

	@Override
	public String getPoweredBy() {
		// The value is HTML with anchor links rather than plain text.
		return "Powered by <a href=\"https://vendor.example\">SSH Proxy</a> from <a href=\"https://vendor.example\">Acme Software</a>.";
	}

	@Override
	public String getProductCode() {
		return "SSHPROXY";
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.SSH_PROXY_ONPREM;
	}
}
