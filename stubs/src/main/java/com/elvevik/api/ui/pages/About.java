/*
 * Stand-in for the platform that loads these plug-ins: the About page, naming the product in force
 * and its version.
 */
package com.elvevik.api.ui.pages;

import com.elvevik.api.product.ProductService;
import com.elvevik.api.ui.AuthenticatedPage;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class About extends AuthenticatedPage {

	@Autowired
	private ProductService productService;

	@Override
	public String getUri() {
		return "about";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) {
		var product = productService.getProduct();
		document.selectFirst("#productName").text(product.getName());
		document.selectFirst("#productVersion").text(product.getVersion());
		document.selectFirst("#poweredBy").html(product.getPoweredBy());
		document.selectFirst("#username").text(getCurrentUser().getUsername());
	}
}
