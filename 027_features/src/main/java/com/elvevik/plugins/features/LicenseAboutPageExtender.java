/*
 * Adds licence details and purchase controls to the About page for administrators. isExtending
 * decides whether the page is touched at all. processStart inserts the template's nodes into the
 * element with id abouts. processEnd then looks those nodes up by id, fills or removes the rows
 * for edition, installation UUID, licensee, comments, subscription, licence, support and
 * evaluation expiry, and finally wires up or removes the buy and manage controls. Each looked-up
 * id must be present, since getElementById returns null and the following call would throw.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.TemplatedPageExtender;
import com.elvevik.api.ui.pages.About;
import com.elvevik.utils.Utils;

import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class LicenseAboutPageExtender implements TemplatedPageExtender {

	@Autowired
	private LicenseConfigurationService licenseService;

	@Autowired
	private PropertyService propertyService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private ProductService productService;
	
	@Autowired
	private I18nService i18nService; 
	
	@Autowired
	private PermissionService permissionService;
	
	/**
	 * Applies only to administrators on the About page, once an installation UUID is stored and
	 * the product earns revenue. The system tenant of a per-tenant licensed install is skipped.
	 * Otherwise a TenantFeatureEnablement bean, if present, decides through isLicenseEnabled, and
	 * without one the page is extended.
	 */
	@Override
	public boolean isExtending(Page page, String uri) {
		if (page instanceof About) {
			if(StringUtils.isNotBlank(propertyService.getString("messaging.uuid", "")) && permissionService.isAdministrator()) {
				if(productService.isRevenueGenerating()) {
					if(licenseService.isLicensedPerTenant() && tenantService.isSystemTenant())
						return false;
					
					try {
						var tfe = ApplicationServiceImpl.getInstance().getBean(TenantFeatureEnablement.class);
						return tfe.isLicenseEnabled() && productService.isRevenueGenerating();
					} catch (NoSuchBeanDefinitionException e) {
						return true;
					}
				}
				
			}
		}
		return false;
	}
	

	@Override
	public void processStart(Document doc, String uri, Page page) {
		Element abouts = doc.getElementById("abouts");
		
		template().stream().forEach(abouts::appendChild);
	}
	
	@Override
	public void processEnd(Document doc, String uri, Page page) {
		
		doc.getElementById("productName").after(Html.div("text-muted").html(licenseService.getEdition()));
		// Reads the stored installation UUID, saving a new random one if none exists yet.
		doc.getElementById("licenseUUID").html(
				propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString()));
		
		if(licenseService.hasLicense()) {
			doc.getElementById("comments").html(licenseService.getComments());
			doc.getElementById("licensee").html(licenseService.getLicensee());
			
			var subscriptionExpireEl = doc.getElementById("subscriptionExpire"); 
			var licenseExpireEl = doc.getElementById("licenseExpire"); 
			// Subscriptions show their end date, taken from getSupportExpires, in place of a
			// separate support row.
			if(Boolean.TRUE.equals(licenseService.isSubscription())) {
				
				doc.getElementById("supportExpireRow").remove();
				// Long.MAX_VALUE marks a licence that never expires. For subscriptions any other
				// licence expiry is hidden by removing the element itself.
				if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
					licenseExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "never.text"));
				} else {
					licenseExpireEl.remove();
				}
				
				// A subscription end in the past shows as expired in a red badge. A cancelled
				// subscription that is still running keeps its date under an expiring label, also
				// in red.
				if(licenseService.getSupportExpires() < System.currentTimeMillis()) {
					subscriptionExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "expiredSubscription.text")).addClass("badge").addClass("bg-danger");
				} else {
					if(licenseService.isCancelled()) {
						doc.getElementById("subscriptionExpireLabel").html(i18nService.format("licensing", Locale.getDefault(), "expiringSubscription.text"));
						subscriptionExpireEl.addClass("badge").addClass("bg-danger");
					}
					subscriptionExpireEl.html(Utils.formatDate(new Date(licenseService.getSupportExpires()), "E, d MMM, yyyy"));
				}
			} else {
				doc.getElementById("subscriptionExpireRow").remove();
				// Evaluations show only their own row, and a negative licence expiry means the
				// evaluation has ended.
				if(licenseService.isEvaluation()) {
					var evaluationEl = doc.getElementById("evaluation");
					doc.getElementById("licenseExpireRow").remove();
					doc.getElementById("supportExpireRow").remove();
					if(licenseService.getLicenseExpires() < 0) {
						evaluationEl.html(i18nService.format("licensing", Locale.getDefault(), "evaluationEnded.text")).addClass("badge").addClass("bg-danger");
					} else {
						evaluationEl.html(Utils.formatDate(new Date(licenseService.getLicenseExpires()), "E, d MMM, yyyy"));
						evaluationEl.addClass("badge").addClass("bg-" + getStatusClass(licenseService.getLicenseExpires()));
					}
				} else {
					doc.getElementById("evaluationRow").remove();
					
					// A negative licence expiry reads as no licence and Long.MAX_VALUE as never;
					// any other value is shown as a date coloured by getStatusClass.
					if(licenseService.getLicenseExpires() < 0) {
						licenseExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "noLicense.text")).addClass("badge").addClass("bg-danger");
					} else {
						if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
							licenseExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "never.text"));
						} else {
							licenseExpireEl.html(Utils.formatDate(new Date(licenseService.getLicenseExpires()), "E, d MMM, yyyy")).addClass("badge").addClass("bg-" + getStatusClass(licenseService.getLicenseExpires()));
						}
					}
					
					// When licence and support end at the same instant, one relabelled row covers
					// both. Otherwise a support expiry of zero or less reads as no support.
					if(licenseService.getLicenseExpires() == licenseService.getSupportExpires()) {
						doc.getElementById("supportExpireRow").remove();
						doc.getElementById("licenseExpireLabel").html(i18nService.format("licensing", Locale.getDefault(), "licenseAndSupportExpires.text"));
					} else {
						var supportExpireEl = doc.getElementById("supportExpire");
						if(licenseService.getSupportExpires() <= 0) {
							supportExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "noSupport.text")).addClass("badge").addClass("bg-danger");
						} else {
							supportExpireEl.html(Utils.formatDate(new Date(licenseService.getSupportExpires()), "E, d MMM, yyyy")).addClass("badge").addClass("bg-" + getStatusClass(licenseService.getSupportExpires()));
						}
					}
				}
			}
		} else {
			// Without a licence every detail row is removed, leaving only the edition and UUID.
			doc.getElementById("commentsRow").remove();
			doc.getElementById("licenseeRow").remove();
			doc.getElementById("subscriptionExpireRow").remove();
			doc.getElementById("licenseExpireRow").remove();
			doc.getElementById("supportExpireRow").remove();
			doc.getElementById("evaluationRow").remove();
		}
		
		var manageForm = doc.getElementById("manageForm");
		var buyUrl = doc.getElementById("buyUrl");
		var checkUrl = doc.getElementById("checkUrl");
		// Purchase controls appear only when the licence service is live and the JVM system
		// property elvevik.disableBuyButton is not true. Boolean.getBoolean reads a system
		// property, not the application's PropertyService.
		if(licenseService.isLive() && !Boolean.getBoolean("elvevik.disableBuyButton")) {
			
			String uuid = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
			// The new processing job id becomes the last path segment of the return URL given to
			// the licence server, for both the manage form and the buy link.
			String processingUUID = licenseService.newProcessingJob();
			if(licenseService.isSubscription()) {
				// Only a subscription that has not yet ended can be managed. The form posts the
				// UUID and the return URL to the manage endpoint on the licence server.
				if(licenseService.getSupportExpires() > System.currentTimeMillis()) {

					manageForm.attr("action", licenseService.getLicenseURL() + "/app/api/stripe/manage");

					manageForm.getElementById("uuid").attr("value", uuid);
					manageForm.getElementById("returnTo").attr("value", Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + processingUUID);
				} else {
					manageForm.remove();
				}
			} else {
				manageForm.remove();
			}
			
			buyUrl.attr("href", LicenseConfigurationService.toBuyUrl(licenseService.getLicenseURL(), 
					Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + processingUUID, 
						uuid));
			// On this path checkUrl stays as it is and only the offline notice is removed.
			doc.getElementById("offline").remove();
		} else {
			// Offline or disabled: removing the parents of the buy and check links takes their
			// wrapping elements away as well.
			manageForm.remove();
			buyUrl.parent().remove();
			checkUrl.parent().remove();
		}
	}

	/**
	 * Suffix for the bg- badge class, by time left until the date. Under 7 days, including dates
	 * already past, gives danger; under 30 days gives warning; otherwise primary. For example, an
	 * expiry 10 days ahead yields warning.
	 */
	private String getStatusClass(long date) {
	   
		long now = System.currentTimeMillis();
		if(date - now < Duration.ofDays(7).toMillis()) {
			return "danger";
		}
		if(date - now < Duration.ofDays(30).toMillis()) {
			return "warning";
		}
		return "primary";
	}
}
