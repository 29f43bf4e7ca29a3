/*
 * Renders an insights dashboard widget with four customer metrics from OrderService. They are
 * distinct customers in the previous calendar year and in the last 12 months, and average revenue
 * per customer over the same two periods. Each value becomes a card in one Bootstrap row, and the
 * widget is offered only to administrators.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.utils.Utils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class OrderCustomerMetricsWidget implements DashboardWidget {

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private OrderService orderService;

	@Override
	public String getIcon() {
		return "fa-chart-simple";
	}

	@Override
	public String getBundle() {
		return "orders";
	}

	@Override
	public String getName() {
		return "orderCustomerMetrics";
	}

	@Override
	public DashboardType getType() {
		return BasicDashboardTypes.INSIGHTS;
	}

	@Override
	public void renderWidget(Document document, Element element, Element widgetAccessories) {

		Element row = Html.div("row g-3");
		element.appendChild(row);

		addMetric(row, "orderCustomerMetrics.prevYearCustomers",
			String.valueOf(orderService.countDistinctCustomersPreviousCalendarYear()));
		addMetric(row, "orderCustomerMetrics.last12MonthsCustomers",
			String.valueOf(orderService.countDistinctCustomersLast12Months()));
		addMetric(row, "orderCustomerMetrics.prevYearAverage",
			Utils.format(orderService.averageRevenuePerCustomerPreviousCalendarYear()));
		addMetric(row, "orderCustomerMetrics.last12MonthsAverage",
			Utils.format(orderService.averageRevenuePerCustomerLast12Months()));
	}

	private void addMetric(Element row, String i18nKey, String value) {
		// The column classes give one card per line on small screens, two from md and four from
		// xl. The title carries the i18n key as its text as well as in the jad:bundle and jad:i18n
		// attributes.
		Element col = Html.div("col-12 col-md-6 col-xl-3");
		Element card = Html.div("card h-100 shadow-sm");
		Element body = Html.div("card-body d-flex flex-column gap-1");
		Element title = Html.div("text-muted text-uppercase small fw-semibold");
		title.attr("jad:bundle", "orders");
		title.attr("jad:i18n", i18nKey);
		title.text(i18nKey);
		Element valueEl = Html.div("display-6 fw-semibold mb-0")
			.text(value);
		body.appendChild(title);
		body.appendChild(valueEl);
		card.appendChild(body);
		col.appendChild(card);
		row.appendChild(col);
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		// assertAdministrator signals refusal by throwing AccessDeniedException, which is mapped
		// to false. Any other exception propagates.
		try {
			permissionService.assertAdministrator();
			return true;
		} catch (AccessDeniedException e) {
			return false;
		}
	}
}
