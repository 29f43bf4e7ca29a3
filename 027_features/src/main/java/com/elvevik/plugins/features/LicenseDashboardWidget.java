/*
 * Renders an account-dashboard widget that summarises the product license and offers purchase
 * actions. renderWidget writes the product, edition and version headings. If a license exists, it
 * then writes either the subscription status or separate license and support expiry lines,
 * coloured by getStatusClass. When the license server is live, it registers a processing job that
 * rechecks the license after a purchase. It also adds forms that post the messaging uuid and a
 * return URL to that job's page. wantsDisplay limits the widget to administrators of
 * revenue-generating products that have a stored messaging uuid.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.PropertyService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.pages.ProcessingService;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.utils.Utils;

import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class LicenseDashboardWidget implements DashboardWidget {

	static Logger log = LoggerFactory.getLogger(LicenseDashboardWidget.class);


	@Autowired
	private LicenseConfigurationService licenseService;

	@Autowired
	private PropertyService propertyService;

	@Autowired
	private ProductService productService;

	@Autowired
	private ProcessingService processingService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TenantService tenantService;
	

	@Override
	public String getIcon() {
		return "fa-file-certificate";
	}

	@Override
	public String getBundle() {
		return "licensing";
	}

	@Override
	public DashboardType getType() {
		return BasicDashboardTypes.ACCOUNT;
	}

	@Override
	public String getName() {
		return "licenseDashboard";
	}

	@Override
	public void renderWidget(Document document, Element content) {

		/**
		 * Show a summary of what the license means and provide links to buy
		 */


		content.appendChild(Html.h6("licensing", "product.text", productService.getProductName()));
		content.appendChild(Html.h6("licensing", "edition.text", licenseService.getEdition()));
		content.appendChild(Html.h6("licensing", "version.text", productService.getVersion()));
		if(licenseService.hasLicense()) {
			content.appendChild(Html.h6("licensing", "comments.text", licenseService.getComments()));
			content.appendChild(Html.h6("licensing", "licensee.text", licenseService.getLicensee()));
			// Boolean.TRUE.equals treats anything but TRUE, including null, as false, so a null
			// result takes the non-subscription branch.
			if(Boolean.TRUE.equals(licenseService.isSubscription())) {
				// Long.MAX_VALUE marks a license that never expires; here the "never" label is
				// added on top of the support line written below.
				if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", "licenseExpires.text").addClass("me-2").appendChild(Html.i18n("licensing", "never.text").addClass("text-success"))));
				} 
				// A support expiry already in the past marks the subscription as expired.
				// Otherwise the support date is shown, worded and coloured as expiring in red when
				// cancelled, or as active in green.
				if(licenseService.getSupportExpires() < System.currentTimeMillis()) {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", "expiredSubscription.text").addClass("text-danger")));
				} else {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", licenseService.isCancelled() ? "expiringSubscription.text" : "subscription.text").addClass("me-2")).appendChild(Html.span(Utils.formatDate(
							new Date(licenseService.getSupportExpires()),
							"E, d MMM, yyyy")).addClass(licenseService.isCancelled() ? "text-danger" : "text-success")));
				}
			} else {
				// A negative license expiry is shown as no license at all, before the
				// never-expires and dated cases are checked.
				if(licenseService.getLicenseExpires() < 0)  {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", "licenseExpires.text").addClass("me-2")).appendChild(Html.i18n("licensing", "noLicense.text").addClass("text-danger")));
				}
				else if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", "licenseExpires.text").addClass("me-2").appendChild(Html.i18n("licensing", "never.text").addClass("text-success"))));
				} else {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", "licenseExpires.text").addClass("me-2")).appendChild(Html.span(Utils.formatDate(
							new Date(licenseService.getLicenseExpires()),
							"E, d MMM, yyyy")).addClass("text-" + getStatusClass(licenseService.getLicenseExpires()))));
				}

				// Zero or negative support expiry means no support. Any positive value is shown as
				// a date coloured by how soon it falls.
				if(licenseService.getSupportExpires() <= 0) {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", "supportExpires.text").addClass("me-2").appendChild(Html.i18n("licensing", "noSupport.text").addClass("text-danger"))));
				} else {
					content.appendChild(new Element("h6").appendChild(Html.i18n("licensing", "supportExpires.text").addClass("me-2")).appendChild(Html.span(Utils.formatDate(
							new Date(licenseService.getSupportExpires()),
							"E, d MMM, yyyy")).addClass("text-" + getStatusClass(licenseService.getSupportExpires()))));
				}
			}
		}

		// Boolean.getBoolean reads a JVM system property. It is true only when
		// elvevik.disableBuyButton equals "true", case ignored. Otherwise the buttons show
		// whenever the license server is live.
		if(licenseService.isLive() && !Boolean.getBoolean("elvevik.disableBuyButton")) {
			// Reads the messaging.uuid property, saving a random UUID when it is absent. Every
			// form below posts this value as its hidden uuid field.
			var uuid = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
			// The returned job id forms the returnTo URL of each form. The job waits three seconds
			// before asking for an updated license; an interrupt only cuts the wait short, and the
			// check still runs.
			var processingUUID = processingService.setupJob("licensing", "purchaseComplete.title", "purchaseComplete.message", "purchaseComplete.applied", "purchaseComplete.notapplied", Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/dashboard", () -> {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
				}
				licenseService.checkForUpdatedLicense();
			});
			// The manage-subscription form appears only for a subscription whose support expiry
			// lies in the future.
			if(licenseService.isSubscription() && licenseService.getSupportExpires() > System.currentTimeMillis()) {
				content.appendChild(new Element("form").attr("id", "buyForm").attr("method", "POST")
						.attr("action", licenseService.getLicenseURL() + "/app/api/stripe/manage")
						.appendChild(Html.input("hidden", "uuid", uuid))
						.appendChild(Html.input("hidden", "returnTo",
								Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + processingUUID))
						.appendChild(Html.button("btn", "btn-lg", "btn-primary", "mt-3").attr("type", "submit")
								.appendChild(Html.i("fa-solid", "fa-credit-card-front", "me-1"))
								.appendChild(Html.i18n("licensing", "manageSubscription.text"))));
			}
			// The buy-or-upgrade form is added whenever this branch runs, including alongside the
			// manage form.
			content.appendChild(new Element("form").attr("id", "buyForm").attr("method", "POST")
					.attr("action", licenseService.getLicenseURL() + "/app/api/purchaseOptions")
					.appendChild(Html.input("hidden", "uuid", uuid))
					.appendChild(Html.input("hidden", "returnTo",
							Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + processingUUID))
					.appendChild(Html.button("btn", "btn-lg", "btn-success", "mt-3").attr("type", "submit")
							.appendChild(Html.i("fa-solid", "fa-shopping-cart", "me-1"))
							.appendChild(Html.i18n("licensing", "buyOrUpgrade.text"))));
			// A local link lets the user trigger the purchase check by hand instead of waiting for
			// the processing page.
			content.appendChild(Html.div().appendChild(Html.a("/app/api/checkPurchase").addClass("text-decoration-none").appendChild(Html.i("fa-solid", "fa-refresh", "me-1")).appendChild(Html.i18n("licensing", "checkForUpdate.text"))).addClass("mt-3"));
		} else {
			// Reached both when the license server is not live and when the system property
			// disables the buttons, so both cases show this alert.
			content.appendChild(Html.p("licensing", "noLicenseServer.text").addClass("alert alert-danger"));
		}
	}

	/**
	 * Picks a CSS suffix from the time left until the given epoch millis. For example, ten days
	 * ahead is not under 7 days but is under 30, giving "warning"; a past date gives a negative
	 * difference and so "danger".
	 */
	private String getStatusClass(long date) {
		long now = System.currentTimeMillis();
		if(date - now < Duration.ofDays(7).toMillis()) {
			return "danger";
		}
		else if(date - now < Duration.ofDays(30).toMillis()) {
			return "warning";
		}
		return "primary";
	}

	@Override
	public Integer weight() {
		return 0;
	}

	@Override
	public boolean wantsDisplay() {
		// Requires a non-blank messaging.uuid and an administrator; only then does the product's
		// revenue flag decide.
		if(StringUtils.isNotBlank(propertyService.getString("messaging.uuid", "")) && permissionService.isAdministrator()) {
			return productService.isRevenueGenerating();
		}
		return false;
	}
	

}
