/*
 * Rebrands every VendorPage at the end of HTML processing by pointing the first element with id
 * "logo" at the vendor's logo.
 */
package com.elvevik.plugins.orders.checkout;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.plugins.orders.Vendor;

import java.io.FileNotFoundException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;

@Extension
public class VendorPageExtender implements HtmlPageExtender {

	@Override
	public boolean isExtending(Page page, String uri) {
		return page instanceof VendorPage;
	}

	@Override
	public void processEnd(Document doc, String uri, Page page) throws FileNotFoundException {
		VendorPage vpage = (VendorPage) page;
		Vendor vendor = vpage.getVendor();
		// A page with no vendor, or a document with no "#logo" element, is left unchanged.
		if(Objects.nonNull(vendor)) {
			Element logo = doc.selectFirst("#logo");
			if(Objects.nonNull(logo)) {
				logo.attr("src", vendor.getLogo());
				// With the id removed, a later "#logo" lookup on this document no longer finds
				// this element.
				logo.removeAttr("id");
			}
		}
	}

}
