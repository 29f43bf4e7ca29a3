/*
 * Decides which single licensing alert, if any, the current user sees, based on license, seat and
 * tenant state. query walks a decision tree: subscriptions report expiry, cancellation, seat
 * overuse or seat usage; evaluations report days left; other licenses report a missing license or
 * support expiry. With no license, an error appears only for revenue-generating per-tenant
 * licensing. Buy, manage and upload actions are then attached, and their handlers end the request
 * by throwing redirect exceptions. The stored messaging.uuid identifies this installation in the
 * vendor URLs.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.PropertyService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.utils.BootstrapComponents;
import com.elvevik.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseMonitor implements Monitor {

	@Autowired
	private LicenseConfigurationService licenseService; 

	@Autowired
	private PropertyService propertyService;

	@Autowired
	private ProductService productService;
	
	@Autowired
	private TenantService tenantService;

	@Autowired
	private PageCache pageCache;

	@Autowired
	private SeatService seatService;

	@Override
	public Optional<Alert> query() {
		
		// On the system tenant of a revenue-generating, tenant-licensed product no alert is shown,
		// and no property is read or created.
		if(productService.isRevenueGenerating() && productService.isTenantLicensing() && tenantService.getCurrentTenant().isSystem())
			return Optional.empty();

		// Reads messaging.uuid and saves a fresh random UUID as the default, so later alerts and
		// purchase links reuse the same identifier.
		String uuid = propertyService.getStringOrSaveDefault(
			"messaging.uuid",
			UUID.randomUUID().toString()
		);
		
		var bldr = new Alert.Builder().bundle("licensing");
		if(licenseService.hasLicense()) {
			
			// Boolean.TRUE.equals makes a null subscription flag count as not a subscription.
			if(Boolean.TRUE.equals(licenseService.isSubscription())) {
				
				// Checked in priority order: expired support beats cancellation, which beats seat
				// overuse, and only the first match sets the alert.
				if(licenseService.getSupportExpires() < System.currentTimeMillis()) {
					bldr.type(AlertType.ERROR)
						.resourceKey("alert.expiredSubscription")
						.dismission(Alert.Dismission.NEVER);
				}
				else if(licenseService.isCancelled()) {
					bldr.type(AlertType.ERROR)
					.resourceKey("alert.subscriptionCancelled")
					.dismission(Alert.Dismission.NEVER)
					.contentArguments(new Object[] { 
						Utils.formatDate(new Date(licenseService.getSupportExpires()),
						"E, d MMM, yyyy") 
					});
				}
				else if(!seatService.areSeatsAvailable()) {
					bldr.type(AlertType.ERROR)
					.resourceKey("alert.userCountExceeded")
					.contentArguments(new Object[] { licenseService.getSeatCount() })
					.dismission(Alert.Dismission.NEVER);
				}
				else {
					// A non-positive seat count shows nothing, which also keeps the division below
					// from dividing by zero.
					if(licenseService.getSeatCount() <= 0)
						return Optional.empty();
					
					// Integer percentage, truncated. For example, 45 active of 50 seats gives 4500
					// / 50 = 90, which is danger, while 39 of 50 gives 78, which is success.
					var usage = 100 * seatService.getActiveSeats() / licenseService.getSeatCount();
					var status = usage >= 90 ? "danger" : usage >= 80 ? "warning" : "success";
					bldr.type(AlertType.INFO)
						.resourceKey("alert.seatUsage")
						.dismission(Alert.Dismission.NEVER)
						.accessory(BootstrapComponents.progressBar(
							licenseService.getSeatCount(),
							seatService.getActiveSeats(),
							status
						))
						.contentArguments(new Object[] { 
							Utils.formatDate(new Date(licenseService.getSupportExpires()),
							"E, d MMM, yyyy"),
							seatService.getActiveSeats(),
							licenseService.getSeatCount()
						});	
				}
				
			}
			else if(licenseService.isEvaluation()) {
				// A negative license expiry is treated as an ended evaluation.
				if(licenseService.getLicenseExpires() < 0) {
					bldr.type(AlertType.ERROR)
					.resourceKey("alert.evaluationEnded")
					.dismission(Alert.Dismission.NEVER).bundle("licensing");
				} else {
					// An expiry of Long.MAX_VALUE marks a perpetual license, and dismissing this
					// notice hides it for good.
					if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
						bldr.type(AlertType.INFO)
							.dismission(Alert.Dismission.FOREVER)
							.resourceKey("alert.perpetualLicense");
					}
					else {
						// Whole days until expiry, clamped at zero so a past expiry shows 0 rather
						// than a negative count.
						long daysLeft = Duration.ofMillis(Math.max(0, (licenseService.getLicenseExpires() - System.currentTimeMillis()))).toDays();
						bldr.type(getStatusClass(licenseService.getLicenseExpires()))
							.resourceKey("alert.evaluating")
							.contentArguments(new Object[] { String.valueOf(daysLeft) });
						
						// Progress bar of the evaluation days remaining since the license was created
						if(licenseService.getLicenseCreated() != -1  && licenseService.getLicenseExpires() != -1) {
							// The bar recomputes days left from whole-day totals. A license
							// created 30 days before expiry and 10 days ago gives 30 - 10 = 20, an
							// info bar; 7 or fewer turns it danger.
							var difference = Duration.ofMillis(Math.max(0, (licenseService.getLicenseExpires() - licenseService.getLicenseCreated()))).toDays();
							var current = Duration.ofMillis(Math.max(0, (System.currentTimeMillis() - licenseService.getLicenseCreated()))).toDays();
							daysLeft = difference - current;
							bldr.accessory(BootstrapComponents.progressBar(
								difference,
								daysLeft,
								daysLeft <= 7 ? "danger" : daysLeft <= 14 ? "warning" : "info"
							));
						}
					}
				}
			}
			else {
				if(licenseService.getLicenseExpires() < 0) {
					bldr.type(AlertType.ERROR)
					.resourceKey("alert.noLicense")
					.dismission(Alert.Dismission.NEVER);
				} 
				else { 
					// Only non-free licenses with a positive support expiry get expiry warnings;
					// everything else falls to the no-support warning.
					if(licenseService.getSupportExpires() > 0 && !licenseService.isFree()) {
						if(licenseService.isEvaluation()) {
							bldr.type(AlertType.WARNING)
								.resourceKey("alert.evaluationExpiring")
								.contentArguments(new Object[] { Utils.formatDate(new Date(licenseService.getSupportExpires()), "E, d MMM, yyyy") })
								.dismission(Alert.Dismission.LOGIN);
						} else {
							// INFO means support ends 14 or more days from now, too far off to
							// show anything.
							var status = getStatusClass(licenseService.getSupportExpires());
							if(status == AlertType.INFO) {
								return Optional.empty();
							} else {
								bldr.type(status)
								.resourceKey("alert.supportExpiring")
								.contentArguments(new Object[] { Utils.formatDate(new Date(licenseService.getSupportExpires()), "E, d MMM, yyyy") })
								.dismission(Alert.Dismission.LOGIN);
							}
						}
					} else {
						bldr.type(AlertType.WARNING)
						.resourceKey("alert.noSupport")
						.dismission(Alert.Dismission.UPGRADE);
					}
				}
			}
		} else {
			if(productService.isRevenueGenerating() && licenseService.isLicensedPerTenant() && !(licenseService.isLicensedPerTenant() && tenantService.getCurrentTenant().isSystem())) {
				bldr.type(AlertType.ERROR)
				.resourceKey("alert.noLicense")
				.dismission(Alert.Dismission.NEVER);
			} else {
				return Optional.empty();
			}
		}
		// Setting the system property elvevik.disableBuyButton to true hides the buy and manage
		// buttons.
		if(licenseService.isLive() && !Boolean.getBoolean("elvevik.disableBuyButton")) {
			// Perpetual licenses get neither a buy nor a manage button.
			if(licenseService.getLicenseExpires() == Long.MAX_VALUE) {
				// Do nothing
			} 
			else if(licenseService.isSubscription() && licenseService.getSupportExpires() > System.currentTimeMillis()) {
				bldr.action(
					"action.manage", 
					"fa-credit-card-front",
					() -> manage(licenseService.newProcessingJob(), uuid),
					"btn-success"
				);
			} else {
				bldr.action(
					"action.buy", 
					"fa-shopping-cart",
					() -> buy(licenseService.newProcessingJob(), uuid),
					"btn-success"
				);
			}
		}
		// Every non-perpetual license also offers a license upload.
		if(licenseService.getLicenseExpires() != Long.MAX_VALUE) {
			bldr.action(
				"action.uploadLicense", 
				() -> uploadLicense()
			);
		}
		return Optional.of(bldr.build());
	}

	/**
	 * Classifies an expiry time by its distance from now. Under 7 days, including dates already
	 * past, is ERROR; under 14 days is WARNING; anything later is INFO. For example, 10 days ahead
	 * gives WARNING.
	 */
	private AlertType getStatusClass(Long date) {

		var now = System.currentTimeMillis();
		if((date - now) < Duration.ofDays(7).toMillis())
			return AlertType.ERROR;
		else if((date - now) < Duration.ofDays(14).toMillis())
			return AlertType.WARNING;
		else
			return AlertType.INFO;

	}

	/**
	 * Leaves the action by throwing a PageRedirect to the cached upload page.
	 */
	private void uploadLicense() {
		throw new PageRedirect(pageCache.getPage(LicenseUploadPage.class));
	}
	/**
	 * The return URL is the current request's base URL plus /app/ui/processing/ and the job id.
	 * toBuyUrl combines it with the license URL and uuid, and the browser is sent there by
	 * throwing UriRedirect.
	 */
	private void buy(String processingUUID, String uuid) {
		var url = LicenseConfigurationService.toBuyUrl(licenseService.getLicenseURL(), 
				Utils.getBaseURL(Request.get().getRequestURL().toString())+ "/app/ui/processing/"
				+ processingUUID, uuid);
		throw new UriRedirect(url);
	}

	private void buyCredits(String processingUUID, String uuid) {
		try {
			var url = licenseService.getLicenseURL() + "/app/api/purchaseOptions" + 
					"?uuid=" + uuid +
					"&code=2FAC" +
					"&terms=PAYG" +
					"&returnTo=" + 
					URLEncoder.encode(Utils.getBaseURL(Request.get().getRequestURL().toString())+ "/app/ui/processing/"
							+ processingUUID, "UTF-8");
			throw new UriRedirect(url);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Works like buy but builds the URL with toManageUrl.
	 */
	private void manage(String processingUUID, String uuid) {
		var url = LicenseConfigurationService.toManageUrl(licenseService.getLicenseURL(), 
				Utils.getBaseURL(Request.get().getRequestURL().toString())+ "/app/ui/processing/" + processingUUID, uuid);
		throw new UriRedirect(url);
	}

}
