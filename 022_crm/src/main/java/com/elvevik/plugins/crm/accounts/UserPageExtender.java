/*
 * Adds a quick-create dialog for CRM accounts to the user search pages matched by isExtending.
 * generateContent puts a hidden modal after the page's first form, holding a POST form to the
 * accounts add endpoint with name, email and customer inputs, and then wires a control that opens
 * the modal. processPost runs the same generation. CRM users pick from their related customers and
 * get a new button only when they have a customer themselves. Other users have the existing create
 * link repurposed to open the modal.
 */
package com.elvevik.plugins.crm.accounts;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.api.ui.renderers.form.EmailFormInput;
import com.elvevik.api.ui.renderers.form.FieldSearchFormInput;
import com.elvevik.api.ui.renderers.form.TextFormInput;
import com.elvevik.plugins.crm.CustomerService;

import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class UserPageExtender implements HtmlPageExtender {

	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private TemplateService templateService;
	
	@Autowired
	private CustomerService customerService;
	
	@Override
	public void processPost(Document doc, Page htmlPage) throws IOException {
		generateContent(doc, htmlPage);
	}

	@Override
	public void generateContent(Document doc, Page page) throws IOException {
		Element element = doc.selectFirst("form");

		Element form;
		
		// The modal's inner form is captured into form inside this builder chain, so the inputs
		// below can be appended to it after insertion.
		element.after(
			Html.div("modal", "fade")
			.attr("id", "quickCreate")
			.attr("tab-index", "-1")
			.appendChild(
				Html.div("modal-dialog")
				.appendChild(
					Html.div("modal-content")
					.appendChild(
						Html.div("modal-header")
						.appendChild(
							Html.i18n(CRMUser.RESOURCE_KEY, "quickCreate.text")
						)
						.appendChild(
							Html.button("btn-close")
							.attr("type", "button")
							.attr("data-bs-dismiss", "modal")
						)
					)
					.appendChild(
							
						Html.div("modal-body")
						.appendChild(
							form = new Element("form")
							.attr("method", "POST")
							.attr("action", "/app/api/accounts/add")
						)
							
					)
				)
			)					
		);
		
		// The name and email inputs reuse the generic users template, and each sits in its own
		// full-width column div.
		var nameInput = new TextFormInput(templateService.get("users"), "name", "name", "users");
		Element n;
		form.appendChild(n = Html.div("col-12 mt-3"));
		nameInput.renderInput(n, "", false);
		var emailInput = new EmailFormInput(templateService.get("users"), "email", "email", "users");
		form.appendChild(n = Html.div("col-12 mt-3"));
		emailInput.renderInput(n, "", false);

		form.appendChild(n = Html.div("col-12 mt-3"));
		// CRM users choose from customerService.relatedCustomers for themselves. Everyone else
		// gets a search field backed by the customer table endpoint, using its "name" and "uuid"
		// columns.
		if(permissionService.getCurrentUser() instanceof CRMUser) {
			var dropdown = new DropdownFormInput("customer", "customer", "customer");
			dropdown.renderInput(n, "", false);
			dropdown.renderCollectionValues(customerService.relatedCustomers((CRMUser)permissionService.getCurrentUser()), "");
		} else {
			var customerDropdown = new FieldSearchFormInput("customer", "customer", "customer", 
					String.format("/app/api/objects/%s/table", "customer"), "name", "customer", "uuid");
			customerDropdown.renderInput(n, "", "", false, false);
		}
		
		form.appendChild(
				Html.div("row mt-3")
				.appendChild(
					Html.div("col-12")
					.appendChild(
						Html.button("btn", "btn-success")
						.attr("type", "submit")
						.appendChild(
							Html.i("fa-solid", "fa-user-plus", "me-2")
						)
						.appendChild(
							Html.i18n(CRMUser.RESOURCE_KEY, "createUser.text")
						)
				)
			)
		);

		if(permissionService.getCurrentUser() instanceof CRMUser) {
			var user = (CRMUser)permissionService.getCurrentUser();
			if(Objects.nonNull(user.getCustomer())) {
				doc.selectFirst("#objectActions").appendChild(
					Html.button("btn btn-primary float-start me-3")
						.attr("data-bs-toggle", "modal")
						.attr("data-bs-target", "#quickCreate")
						.attr("type", "button")
						.appendChild(Html.i("fa-solid", "fa-user-plus", "me-2"))
						.appendChild(Html.i18n(CRMUser.RESOURCE_KEY, "quickCreate.text"))
				);
			}
		} else {
			// Points the existing create link, when present, at the modal instead of the full
			// create page. If the link is absent, no trigger is added for these users.
			var e = doc.selectFirst("#objectActions").selectFirst("a[href='/app/ui/create/crmUsers']");
			if(Objects.nonNull(e)) {
				e.attr("data-bs-toggle", "modal")
					.attr("data-bs-target", "#quickCreate")
					.attr("href", "#")
					.attr("type", "button");
			}
		}
	}
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// Matches by suffix, so any URI ending in either path gets the dialog.
		return uri.endsWith("search/users") || uri.endsWith("/user-search");
	}

}
