/*
 * A page extension that adds a quote-request form beside the order search form. The new form
 * offers a dropdown of all product groups and a submit button, and it posts to /app/api/newQuote.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.renderers.DropdownInput;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class OrderPageExtener implements HtmlPageExtender {

	@Autowired
	private ProductGroupService productService;
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// Matches any URI that ends in search/orders, whatever prefix comes before it.
		return uri.endsWith("search/orders");
	}

	@Override
	public void generateContent(Document doc, Page htmlPage) throws FileNotFoundException {
		
		DropdownInput dropdown = new DropdownInput("product", ProductGroup.RESOURCE_KEY);
		// The page needs a form, since selectFirst returns null without one. The button is
		// appended inside the element that renderInputWithValues returns, not to the div.
		doc.selectFirst("form").after(new Element("form")
				.attr("action", "/app/api/newQuote")
				.attr("method", "POST")
				.addClass("d-flex")
				.appendChild(
					Html.div("d-flex")
					.appendChild(dropdown.renderInputWithValues(productService.allObjects(), "", false)
					.appendChild(
						Html.button("btn btn-success")
						.appendChild(Html.i("fa-file-circle-plus", "fa-solid", "me-1"))
						.appendChild(Html.i18n(ProductGroup.RESOURCE_KEY, "newQuote.button"))))));
	}

	

}
