/*
 * Builds the signed-in user's dashboard from every DashboardWidget bean whose wantsDisplay holds.
 * The widgets are sorted by weight, with null counting as 0, and then by name. Each card goes into
 * its own column, either in "widgets" or in "expandedWidgets". renderCard builds the header with
 * icon, title and menu holder, then the body with optional help, the optional view fragment, and
 * whatever renderWidget adds. A failing widget is logged and spoils only its own card, except that
 * a Redirect is passed on.
 */
package com.elvevik.plugins.dashboard.pages;

import com.elvevik.api.app.App;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.dashboard.WidgetPlacement;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * The signed-in user's dashboard: the alerts raised for them (filled in by the alerts plug-in) and
 * the widgets that want display, in ascending weight, each in its card "widget-{name}". A widget
 * with a view {SimpleClassName}.html beside its class gets that view's body in its card before it
 * renders. Its widgets' scripts use jQuery.
 */
@Component
@PageMenu(path = "dashboard", bundle = "dashboard", i18n = "dashboard.name", icon = "fa-gauge", weight = -100)
@PageDependencies(extensions = { "jquery" })
public class Dashboard extends AuthenticatedPage {

	static Logger log = LoggerFactory.getLogger(Dashboard.class);

	@Override
	public String getUri() {
		return "dashboard";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		var standard = document.getElementById("widgets");
		var expanded = document.getElementById("expandedWidgets");
		// For example, weights null, 10 and -5 sort as -5, null (taken as 0), 10. Equal weights
		// are ordered by name, so the order does not depend on the order of the beans.
		var widgets = App.beans(DashboardWidget.class).stream().filter(Dashboard::wantsDisplay)
				.sorted(Comparator.comparing((DashboardWidget w) -> Objects.requireNonNullElse(w.weight(), 0))
						.thenComparing(DashboardWidget::getName))
				.toList();
		for (var widget : widgets) {
			var expand = widget.getPlacement() == WidgetPlacement.EXPANDED_BOTTOM;
			// An expanded widget spans the full row. A standard widget takes half the width from
			// medium screens upward.
			var col = Html.div(expand ? "col-12" : "col-md-6", "mb-3");
			(expand ? expanded : standard).appendChild(col);
			col.appendChild(renderCard(document, widget));
		}
	}

	// If wantsDisplay throws, the widget is treated as not wanting display, so one faulty widget
	// cannot fail the whole page.
	private static boolean wantsDisplay(DashboardWidget widget) {
		try {
			return widget.wantsDisplay();
		} catch (RuntimeException e) {
			log.error("Widget {} could not tell whether it wants display.", widget.getName(), e);
			return false;
		}
	}

	private Element renderCard(Document document, DashboardWidget widget) throws IOException {
		var card = Html.div("card").attr("id", "widget-" + widget.getName()).attr("data-type",
				widget.getType().name());
		var header = Html.div("card-header");
		header.appendChild(Html.i(widget.getIconGroup(), widget.getIcon(), "me-1"));
		header.appendChild(Html.i18n(widget.getBundle(), widget.getName() + ".name"));
		var menuItems = Html.div("widget-menu", "float-end");
		header.appendChild(menuItems);
		card.appendChild(header);
		var body = Html.div("card-body").attr("jad:bundle", widget.getBundle());
		if (widget.hasHelp()) {
			body.appendChild(Html.p(widget.getBundle(), widget.getName() + ".help").addClass("text-muted"));
		}
		card.appendChild(body);

		// getUserClass removes a Spring proxy subclass, so the view is looked up by the real
		// class's simple name and beside that class.
		var clazz = ClassUtils.getUserClass(widget);
		try (InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + ".html")) {
			if (in != null) {
				// Only the children of the parsed body are copied, as clones, because they belong
				// to the parsed document. They are added before renderWidget runs, so the widget
				// can fill them in.
				for (var child : Jsoup.parse(in, "UTF-8", "").body().children()) {
					body.appendChild(child.clone());
				}
			}
		}
		try {
			widget.renderWidget(document, body, menuItems);
		} catch (Redirect r) {
			throw r;
		} catch (RuntimeException e) {
			log.error("Widget {} failed to render.", widget.getName(), e);
			body.appendChild(Html.p("dashboard", "widget.failed").addClass("text-danger"));
		}
		return card;
	}
}
