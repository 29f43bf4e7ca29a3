/*
 * Dashboard widget, loaded as a PF4J extension, that lets administrators start a new quote.
 * renderWidget builds a POST form to /app/api/newQuote with a product group dropdown and a submit
 * button. wantsDisplay shows the widget only to administrators.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.plugins.dashboard.DashboardWidget;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NewQuoteDashboardWidget implements DashboardWidget {

	@Autowired
	private ProductGroupService productService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Override
	public String getIcon() {
		// Same icon class as the button at the bottom of the form.
		return "fa-file-circle-plus";
	}

	@Override
	public String getBundle() {
		// Matches the bundle used for the button label.
		return "productGroup";
	}

	@Override
	public String getName() {
		return "newQuote";
	}

	@Override
	public void renderWidget(Document document, Element card) {
		
		Element newForm = new Element("form")
				.attr("action", "/app/api/newQuote")
				.attr("method", "POST");
		card.appendChild(newForm);
		
		var itemDropdown = new DropdownInput("product", "productGroup");
		
		// The options are reloaded from productService.allObjects() on every render, with an empty
		// initial value.
		newForm.appendChild(Html.div("col-12")
			.appendChild(
				itemDropdown.renderInputWithValues(
						productService.allObjects(), 
						"", 
						false
				)
			)
		);
	
		newForm.appendChild(Html.div("col-12")
			.appendChild(
					Html.button("btn btn-success mt-3")
					.appendChild(Html.i("fa-file-circle-plus", "fa-solid", "me-1"))
					.appendChild(Html.i18n("productGroup", "newQuote.button"))
			));
		
	}

	@Override
	public Integer weight() {
		// Returns a fixed weight of zero.
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		return permissionService.isAdministrator();
	}

}
