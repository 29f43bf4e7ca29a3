/*
 * Adds licence details to the About page for administrators. isExtending decides whether the page
 * is touched at all, processStart appends the template's elements into the "abouts" container, and
 * processEnd then fills in or removes rows by element id according to the licence state.
 * processEnd calls methods directly on each element it looks up by id, so every id it uses must be
 * present in the document when it runs. getStatusClass picks a badge colour from the time left
 * before an expiry.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.product.ProductService;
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
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// The page is left alone unless it is an About page and a non-blank "messaging.uuid"
		// property exists; processEnd later shows that value as the licence id.
		if(!(page instanceof About) || StringUtils.isBlank(propertyService.getString("messaging.uuid", ""))) {
			return false;
		}
		
		if(!permissionService.isAdministrator()) {
			return false;
		}
		
		if(!productService.isRevenueGenerating()) {
			return false;
		}
		
		// With per-tenant licensing, the system tenant gets no licence section.
		if(licenseService.isLicensedPerTenant()) {
			if(tenantService.isSystemTenant()) {
				return false;
			}
		}
		
		// If no TenantFeatureEnablement bean is registered, the lookup throws and the page is
		// extended because every earlier check has passed; otherwise the bean's licence flag
		// decides.
		try {
			TenantFeatureEnablement tfe = ApplicationServiceImpl.getInstance().getBean(TenantFeatureEnablement.class);
			return tfe.isLicenseEnabled() && productService.isRevenueGenerating();
		} catch(NoSuchBeanDefinitionException e) {
			return true;
		}
		
	}

	@Override
	public void processStart(Document doc, String uri, Page page) {

		Element abouts = doc.getElementById("abouts");
		
		template().stream().forEach(abouts::appendChild);
	}

	@Override
	public void processEnd(Document doc, String uri, Page page) {
		
		// The edition text is inserted as a muted div directly after the product name.
		doc.getElementById("productName").after(Html.div("text-muted").html(licenseService.getEdition()));
		
		// Reads the uuid, saving a freshly generated random one as the default if none is stored.
		doc.getElementById("licenseUUID").html(propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString()));
		
		if(licenseService.hasLicense()) {
			
			doc.getElementById("comments").remove();
			doc.getElementById("licensee").html(licenseService.getLicensee());
			
			Element subscriptionExpireEl = doc.getElementById("subscriptionExpire");
			Element licenseExpireEl = doc.getElementById("licenseExpire");
			
			// hasLicense is already known to be true here, so paid licences take this branch and
			// free licences take the else branch.
			if(Boolean.TRUE.equals(licenseService.hasLicense()) && !licenseService.isFree()) {

				doc.getElementById("supportExpireRow").remove();
				// Long.MAX_VALUE marks a licence that never expires; for paid licences, any other
				// expiry removes the licence expiry element instead of showing a date.
				if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
					licenseExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "never.text"));
				} else {
					licenseExpireEl.remove();
				}
				
				// A support date in the past gets a red "expired" badge; otherwise the date itself
				// is shown.
				if(licenseService.getSupportExpires() < System.currentTimeMillis()) {
					subscriptionExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "expiredSubscription.text")).addClass("badge").addClass("bg-danger");
				} else {
					subscriptionExpireEl.html(Utils.formatDate(new Date(licenseService.getSupportExpires()), "E, d MMM, yyyy"));
				}
				
			} else {
				
				doc.getElementById("subscriptionExpireRow").remove();
				doc.getElementById("evaluationRow").remove();
				// A negative licence expiry is shown as having no licence.
				if(licenseService.getLicenseExpires() < 0) {
					licenseExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "noLicense.text")).addClass("badge").addClass("bg-danger");
				} else {
					if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
						licenseExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "never.text"));
					} else {
						licenseExpireEl.html(Utils.formatDate(new Date(licenseService.getLicenseExpires()), "E, d MMM, yyyy")).addClass("badge").addClass("bg-" + getStatusClass(licenseService.getLicenseExpires()));
					}
				
				}
				
				// When licence and support end at the same instant, the support row is removed and
				// the licence row gets a combined label.
				if(licenseService.getLicenseExpires() == licenseService.getSupportExpires()) {

					doc.getElementById("supportExpireRow").remove();
					doc.getElementById("licenseExpireLabel").html(i18nService.format("licensing", Locale.getDefault(), "licenseAndSupportExpires.text"));
				} else {
					
					Element supportExpireEl = doc.getElementById("supportExpire");
					// A zero or negative support expiry means there is no support.
					if(licenseService.getSupportExpires() <= 0) {
						supportExpireEl.html(i18nService.format("licensing", Locale.getDefault(), "noSupport.text")).addClass("badge").addClass("bg-danger");
					} else {
						supportExpireEl.html(Utils.formatDate(new Date(licenseService.getSupportExpires()), "E, d MMM, yyyy")).addClass("badge").addClass("bg-" + getStatusClass(licenseService.getSupportExpires()));
					}
				}
			}
			
		} else {
			doc.getElementById("commentsRow").remove();
			doc.getElementById("licenseeRow").remove();
			doc.getElementById("subscriptionExpireRow").remove();
			doc.getElementById("licenseExpireRow").remove();
			doc.getElementById("supportExpireRow").remove();
			doc.getElementById("evaluationRow").remove();

		}
		
		// All three elements are looked up before any removal; the manage form and the buy link's
		// parent are always removed.
		Element manageForm = doc.getElementById("manageForm");
		Element buyUrl = doc.getElementById("buyUrl");
		Element checkUrl = doc.getElementById("checkUrl");
		
		manageForm.remove();
		buyUrl.parent().remove();
		
		// For a live licence the offline notice is removed; otherwise the check link's parent is
		// removed.
		if(licenseService.isLive()) {
			doc.getElementById("offline").remove();
		} else {
			checkUrl.parent().remove();
		}

	}
	
	/**
	 * Example: an expiry 10 days ahead differs from now by more than 7 days but less than 30, so
	 * it returns "warning"; any past date gives a negative difference and returns "danger".
	 */
	private String getStatusClass(long date) {
		long now = System.currentTimeMillis();
		
		if((date-now) < Duration.ofDays(7).toMillis()) {
			return "danger"; 
		} else if((date-now) < Duration.ofDays(30).toMillis()) {
			return "warning";
		} else {
			return "primary";
		}
	}

}
