/*
 * Describes the VMSee cloud product to the host as a PF4J extension. It reports a fixed name,
 * product code and cloud product id, and asks for both registration and tenant licensing.
 */
package com.elvevik.plugins.vmsee.cloud;

import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class VMSee implements Product {

	public String getName() {
		return "VMSee";
	}

	@Override
	public String getProductCode() {
		return "VMSEE";
	}

	@Override
	public boolean requiresRegistration() {
		return true;
	}

	@Override
	public boolean isTenantLicensing() {
		return true;
	}
	
	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.VMSEE_CLOUD;
	}
}
