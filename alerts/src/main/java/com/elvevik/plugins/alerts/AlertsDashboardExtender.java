/*
 * Adds alerts to the dashboard. processStart handles a posted alert form, and generateContent
 * renders the current alerts into the #alerts element. Both ask AlertsService for the alerts of
 * the current tenant and user. A post acts only on an alert found in that list by its id, so a
 * form for an alert no longer raised does nothing. Every handled post ends in a redirect back to
 * the dashboard's own URI, so a reload does not repeat the action.
 */
package com.elvevik.plugins.alerts;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.dashboard.pages.Dashboard;

import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shows the signed-in user's alerts at the top of the dashboard (#alerts), each with its actions
 * and, where it can be dismissed, a dismiss button. Both post back to the dashboard: "alert" names
 * the alert, "action" the index of the action to run, or "dismiss" asks to dismiss it.
 */
@Extension
public class AlertsDashboardExtender implements HtmlPageExtender {

	/**
	 * Maps each of the six AlertType values to the suffix of a Bootstrap alert class.
	 */
	private static final Map<AlertType, String> STYLES = Map.of(AlertType.ERROR, "danger", AlertType.WARNING,
			"warning", AlertType.INFO, "info", AlertType.SUCCESS, "success", AlertType.DOWNLOAD, "primary",
			AlertType.SETUP, "secondary");

	@Autowired
	private AlertsService alertsService;

	@Autowired
	private DismissalService dismissalService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private PermissionService permissionService;

	@Override
	public boolean isExtending(Page page, String uri) {
		return page instanceof Dashboard;
	}

	@Override
	public void processStart(Document doc, String uri, Page page) {
		var request = Request.get();
		var id = request.getParameter("alert");
		// GET requests and posts without an alert parameter pass through, and the page renders
		// normally.
		if (!"POST".equals(request.getMethod()) || id == null) {
			return;
		}
		var tenant = tenantService.getCurrentTenant();
		var user = permissionService.getCurrentUser();
		// The posted id is looked up again among this user's current alerts, so actions and
		// dismissals apply only to alerts the user can see now.
		var instance = alertsService.alerts(tenant, user).stream().filter(a -> a.id().equals(id)).findFirst();
		if (instance.isPresent()) {
			var action = request.getParameter("action");
			if (action != null) {
				var actions = instance.get().alert().actions();
				// A non-numeric action value makes parseInt throw NumberFormatException; an index
				// out of range is ignored, and the post still redirects.
				var index = Integer.parseInt(action);
				if (index >= 0 && index < actions.size()) {
					try {
						actions.get(index).action().run();
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
				}
			} else if (request.getParameter("dismiss") != null) {
				// One dismissal is stored for each dismission the alert lists, so an alert with
				// both LOGIN and UPGRADE gets two.
				for (var d : instance.get().alert().dismission()) {
					dismissalService.dismiss(tenant, user, instance.get(), d);
				}
			}
		}
		// Reached even when no alert matched, so every handled post is answered by a redirect.
		throw new UriRedirect("/app/ui/" + page.getUri());
	}

	@Override
	public void generateContent(Document doc, Page page) {
		var box = doc.getElementById("alerts");
		// Pages without an #alerts element get nothing.
		if (box == null) {
			return;
		}
		for (var instance : alertsService.alerts(tenantService.getCurrentTenant(), permissionService.getCurrentUser())) {
			box.appendChild(render(instance, page));
		}
	}

	private Element render(AlertInstance instance, Page page) {
		var alert = instance.alert();
		var div = Html.div("alert", "alert-" + STYLES.get(alert.type())).attr("id", "alert-" + instance.id())
				.attr("data-type", alert.type().name()).attr("jad:bundle", alert.bundle());
		if (alert.icon() != null) {
			div.appendChild(Html.i(alert.iconGroup(), alert.icon(), "me-1"));
		}
		// The title comes from resourceKey.title with the title arguments, and the body from
		// resourceKey with the content arguments.
		div.appendChild(Html.i18n(alert.bundle(), alert.resourceKey() + ".title", alert.titleArgs().toArray())
				.addClass("fw-bold").addClass("me-1"));
		div.appendChild(Html.i18n(alert.bundle(), alert.resourceKey(), alert.contentArguments().toArray()));
		// Cloned because jsoup's appendChild moves a node out of its old parent, and the same
		// alert object may be rendered again.
		alert.accessory().ifPresent(a -> div.appendChild(a.clone()));
		var actions = alert.actions();
		for (int i = 0; i < actions.size(); i++) {
			var a = actions.get(i);
			var button = Html.button("btn", "btn-sm", a.cssClass(), "me-1").attr("type", "submit")
					.attr("name", "action").val(String.valueOf(i));
			if (a.icon() != null) {
				button.appendChild(Html.i("fa-solid", a.icon(), "me-1"));
			}
			button.appendChild(Html.i18n(alert.bundle(), a.resourceKey()));
			// Each button gets its own form carrying the hidden alert id.
			div.appendChild(form(instance, page).appendChild(button));
		}
		if (alert.isDismissable()) {
			// The close button is added only when a dismission other than NEVER is set.
			div.appendChild(form(instance, page).appendChild(Html.button("btn-close").attr("type", "submit")
					.attr("name", "dismiss").val("true").attr("aria-label", "Dismiss")));
		}
		return div;
	}

	private static Element form(AlertInstance instance, Page page) {
		// Removing the id keeps the many hidden alert inputs on one page from sharing an id.
		return new Element("form").attr("method", "post").attr("action", "/app/ui/" + page.getUri())
				.addClass("d-inline").appendChild(Html.input("hidden", "alert", instance.id()).removeAttr("id"));
	}
}
