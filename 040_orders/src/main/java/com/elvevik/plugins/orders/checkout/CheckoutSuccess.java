/*
 * Serves the checkout-success/{uuid} page, which is the default destination after a free order or
 * a paid checkout when no return URL is in the session. It exposes uuid through getUuid and
 * renders only what the superclass produces.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "checkout-success/{uuid}")
@PageDependencies(extensions = { "bootstrap", "fontawesome" })
@PageProcessors(extensions = { "i18n" })
public class CheckoutSuccess extends VendorPage {

	String uuid;
	
	public String getUri() {
		return "checkout-success";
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
