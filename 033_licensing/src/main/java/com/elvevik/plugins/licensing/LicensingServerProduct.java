/*
 * Registers, as a pf4j extension, a fixed Product entry for the license server: its display name,
 * product code and ProductService id, with both revenue and per-user licensing reported as off.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class LicensingServerProduct implements Product {

	@Override
	public String getName() {
		return "License Server";
	}

	@Override
	public String getProductCode() {
		return "LICENSING";
	}

	@Override
	public boolean isRevenueGenerating() {
		return false;
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.LICENSE_SERVER;
	}

	@Override
	public boolean isUserLicensing() {
		return false;
	}

}
