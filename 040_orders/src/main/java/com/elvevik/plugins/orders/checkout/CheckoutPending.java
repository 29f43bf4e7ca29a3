/*
 * Renders the checkout-pending page for the order UUID in the path, adding nothing beyond what
 * VendorPage.generateContent produces.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "checkout-pending/{uuid}")
@PageDependencies(extensions = { "bootstrap", "fontawesome" } )
@PageProcessors(extensions = { "i18n" } )
public class CheckoutPending extends VendorPage {

	// Matches the {uuid} placeholder of the request path and is what getUuid returns.
	String uuid;
	
	@Override
	public String getUri() {
		return "checkout-pending";
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);
	}
}
