/*
 * Ties a product group and platform to its package filename.
 */
package com.elvevik.plugins.licensing.downloads;

import com.elvevik.plugins.licensing.products.ProductGroup;

public class ProductPackage {

	ProductGroup product;
	ProductPlatform platform;
	String filename;
	
}
