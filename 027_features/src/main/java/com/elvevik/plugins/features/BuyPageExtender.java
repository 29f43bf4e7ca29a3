/*
 * Adds a licensing element to the footer of every HTML page once the page is built. processEnd
 * finds the element with id "footer". When isBuyAvailable allows it, processEnd appends a "buy
 * now" link whose URL carries a new processing job id and the stored messaging UUID. Otherwise,
 * for an evaluation of a revenue-generating product with a non-max expiry and no tenant licensing,
 * it appends an evaluation badge instead.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.PropertyService;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.utils.Utils;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class BuyPageExtender implements HtmlPageExtender {

	@Autowired
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private I18nService i18nService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private PropertyService propertyService;
	
	@Autowired
	private ProductService productService;
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// Returning true applies the extender to every page and URI, so all filtering happens in
		// processEnd.
		return true;
	}

	@Override
	public void processEnd(Document doc, String uri, Page page) {
		
		
		Element footer = doc.getElementById("footer");
		// Pages with no footer element are left unchanged.
		if(Objects.nonNull(footer)) {
			if(isBuyAvailable()) {
				
				// Get messaging UUID, passed along in the buy URL
				String uuid = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
				// A new processing job is created on each render that shows the button, and its id
				// forms the return path /app/ui/processing/<id> under the current request's base
				// URL.
				String processingUUID = licenseService.newProcessingJob();
				String url = LicenseConfigurationService.toBuyUrl(licenseService.getLicenseURL(), 
						Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + 
						processingUUID, uuid);
				
				Element link = Html.a(url, "btn", "btn-success", "me-3", "pt-1", "ps-2", "pe-2", "pb-1", "d-inline");
				Element icn = Html.i("fa-solid", "fa-shopping-cart", "me-1");
				Element txt = Html.small(i18nService.format("licensing", Locale.getDefault(), "buyNow"));
				link.appendChild(icn);
				link.appendChild(txt);
				
				footer.appendChild(link);
			} else {
				// An expiry of Long.MAX_VALUE suppresses the badge, just as it suppresses the buy
				// button.
				if(productService.isRevenueGenerating() && licenseService.isEvaluation() && (licenseService.getLicenseExpires() != Long.MAX_VALUE) && !productService.isTenantLicensing()) {
					// The badge is a div styled like the button, so it shows evaluation status
					// without linking anywhere.
					Element span = doc.createElement("div");
					span.addClass("btn").addClass("btn-success").addClass("me-3").addClass("pt-1").addClass("ps-2").
						addClass("pe-2").addClass("pb-1").addClass("d-inline");
					Element icn = Html.i("fa-solid", "fa-star", "me-1", "text-warning");
					Element txt = Html.small(i18nService.format("licensing", Locale.getDefault(), "evaluation"));
					span.appendChild(icn);
					span.appendChild(txt);
					
					footer.appendChild(span);
				}
			}
		}
	}

	/**
	 * Every condition must hold, and short-circuit evaluation runs later checks only when earlier
	 * ones pass.
	 */
	private boolean isBuyAvailable() {
		
		try {
			// Under per-tenant licensing the system tenant never gets the button. Setting the JVM
			// property elvevik.disableBuyButton to "true" hides it everywhere.
			return (licenseService.isEvaluation() || licenseService.isFree())
				&& productService.isRevenueGenerating()
				&& ((licenseService.isLicensedPerTenant() && !tenantService.isSystemTenant()) || !licenseService.isLicensedPerTenant()) 
					&& permissionService.isAdministrator()
					&& licenseService.isLive() 
					&& (licenseService.getLicenseExpires() != Long.MAX_VALUE)
					&& !Boolean.getBoolean("elvevik.disableBuyButton");
				
		} catch (AccessDeniedException ade) {
			// An AccessDeniedException raised by any of the checks hides the button instead of
			// failing the page render.
			return false;
		}
	}

}
