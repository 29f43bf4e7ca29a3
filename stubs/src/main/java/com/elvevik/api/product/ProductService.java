/*
 * Stand-in for the platform that loads these plug-ins: the product in force, chosen by the setting
 * elvevik.product (a product code, or a product id where two products share a code) among the
 * Product extensions.
 */
package com.elvevik.api.product;

import com.elvevik.api.app.App;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProductService {

	public enum ProductId {
		CHANGELOG_ARCHITECT, LICENSE_SERVER, LOGONBOX_EXPRESS_CLOUD, LOGONBOX_EXPRESS_EC2, LOGONBOX_EXPRESS_ONPREM, NODAL_CLOUD, NODAL_COMMUNITY, PASSWORD_EXPRESS_CLOUD, PASSWORD_EXPRESS_ONPREM,
		SECURE_FILE_EXCHANGE_CLOUD, SECURE_FILE_EXCHANGE_EC, SECURE_FILE_EXCHANGE_EC2, SECURE_NODE, SSH_GATEWAY_ONPREM, SSH_PROXY_CLOUD,
		SSH_PROXY_ONPREM, SSH_TEAM_CLOUD, SUPPORT_CALLBACK, VMSEE_CLOUD, WINDOWS_CONNECT
	}

	@Value("${elvevik.product:}")
	private String productCode;

	public Product getProduct() {
		var products = App.beans(Product.class);
		return products.stream().filter(p -> p.getProductCode().equals(productCode)
				|| p.getProductId() != null && p.getProductId().name().equals(productCode)).findFirst()
				.orElseThrow(() -> new IllegalStateException("No product with code '" + productCode + "'"));
	}

	public String getProductName() {
		return getProduct().getName();
	}

	public String getProductCode() {
		return getProduct().getProductCode();
	}

	public ProductId getProductId() {
		return getProduct().getProductId();
	}

	public String getVersion() {
		return getProduct().getVersion();
	}

	public String getVendor() {
		return getProduct().getVendor();
	}

	public boolean requiresRegistration() {
		return getProduct().requiresRegistration();
	}

	public boolean isRevenueGenerating() {
		return getProduct().isRevenueGenerating();
	}

	public boolean isTenantLicensing() {
		return getProduct().isTenantLicensing();
	}

	public boolean supportsPAYG() {
		return getProduct().supportsPAYG();
	}
}
