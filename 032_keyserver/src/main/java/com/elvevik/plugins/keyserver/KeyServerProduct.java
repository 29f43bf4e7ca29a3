/*
 * Describes the product to the platform as a Spring component: a fixed name, a product code and an
 * HTML powered-by link, with the version read at run time.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.product.Product;

import org.springframework.stereotype.Component;

@Component
public class KeyServerProduct implements Product {

	@Override
	public String getName() {
		return "SSH Key Management for Teams";
	}

	@Override
	public String getVersion() {
		return ApplicationVersion.getVersion();
	}

	@Override
	public String getPoweredBy() {
		return "Powered by <a href=\"https://product.example\">SSH Key Management for Teams</a>";
	}

	@Override
	public String getProductCode() {
		return "SSHTEAM";
	}

}
