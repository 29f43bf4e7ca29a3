/*
 * Registers this plugin's product details as a pf4j extension: a display name, a powered-by HTML
 * fragment, a product code and a product id, with the version taken from the running application
 * rather than set here.
 */
package com.elvevik.plugins.sshteam;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class SSHTeamProduct implements Product {

	@Override
	public String getName() {
		return "SSH Team";
	}

	@Override
	public String getVersion() {
		return ApplicationVersion.getVersion();
	}

	@Override
	public String getPoweredBy() {
		return "Powered by <a href=\"https://vendor.example\">SSH Team</a> from <a href=\"https://vendor.example\">Acme Software Ltd</a>.";
	}

	@Override
	public String getProductCode() {
		return "SSHTEAM";
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.SSH_TEAM_CLOUD;
	}
}
