/*
 * Spring component that describes the product to the platform with a fixed name, code and id, a
 * version read from the running application, and credit text.
 */
package com.elvevik.plugins.sfx.server;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.springframework.stereotype.Component;

@Component
public class SecureFileExchangeCloud implements Product {

	@Override
	public String getName() {
		return "Secure File Exchange";
	}

	@Override
	public String getVersion() {
		return ApplicationVersion.getVersion();
	}

	@Override
	public String getPoweredBy() {
		// The returned text holds HTML anchor tags and an embedded newline, so it is markup, not
		// plain text.
		return "Powered by <a href=\"https://www.product.example\">Secure File Exchange</a> the Cloud Hosted SFTP\n"
				+ "   and File Sharing service from <a href=\"https://vendor.example\">Example Vendor Co</a>.";
	}

	@Override
	public String getProductCode() {
		return "SFXSAAS";
	}

	@Override
	public boolean isTenantLicensing() {
		// Always true, marking licensing as per tenant.
		return true;
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.SECURE_FILE_EXCHANGE_CLOUD;
	}
}
