package com.elvevik.plugins.features;

import com.elvevik.api.product.ProductService;

import org.springframework.test.util.ReflectionTestUtils;

/**
 * Puts another product in force (the setting elvevik.product, held by ProductService) for a piece
 * of a test, then the one before it back.
 */
class Products {

	interface Task {
		void run() throws Exception;
	}

	static void as(ProductService productService, String productCode, Task task) throws Exception {
		var was = ReflectionTestUtils.getField(productService, "productCode");
		ReflectionTestUtils.setField(productService, "productCode", productCode);
		try {
			task.run();
		} finally {
			ReflectionTestUtils.setField(productService, "productCode", was);
		}
	}
}
