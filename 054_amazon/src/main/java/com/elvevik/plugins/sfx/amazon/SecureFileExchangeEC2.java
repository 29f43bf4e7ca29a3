/*
 * Registers the EC2 edition as a product; its code SFX-EC2 is the elvevik.product value that
 * AmazonServiceImpl and InstanceValidationSection require, and it needs no registration.
 */
package com.elvevik.plugins.sfx.amazon;

import com.elvevik.api.product.Product;
import com.elvevik.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class SecureFileExchangeEC2 implements Product {

	@Override
	public String getName() {
		return "Secure File Exchange EC2";
	}

	@Override
	public String getProductCode() {
		return "SFX-EC2";
	}

	@Override
	public boolean requiresRegistration() {
		return false;
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.SECURE_FILE_EXCHANGE_EC2;
	}
}
