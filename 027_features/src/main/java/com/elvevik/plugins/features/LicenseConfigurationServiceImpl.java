/*
 * Determines which feature group the product is licensed for. It reads a stored license, verifies
 * it against the bundled vendor.pub public key and caches the resulting LicenseVerification under
 * the licensed tenant's UUID. Licensing is either system-wide or per tenant, depending on
 * ProductService, and getConfiguration and getLicensedTenant switch on the same flag so the store
 * and the cache key stay consistent. Most read methods only consult the cache, while
 * getLicensedFeatureGroup reloads it when it is empty or older than a day. checkForUpdatedLicense
 * posts registration details to the license server, stores any returned key through updateLicense
 * and saveOrUpdate, and resets seats when a changed license allows fewer seats than are active.
 */
package com.elvevik.plugins.features;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.App;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.ClassLoaderService;
import com.elvevik.api.db.DocumentService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.pages.ProcessingService;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseConfigurationServiceImpl extends AuthenticatedService implements LicenseConfigurationService, StartupAware, TenantAware {

	private static Logger log = LoggerFactory.getLogger(LicenseConfigurationServiceImpl.class);

	@Autowired
	private SystemSingletonObjectDatabase<LicenseConfiguration> systemDatabase;
	
	@Autowired
	private SingletonObjectDatabase<LicenseConfiguration> perTenantDatabase;
	
	@Autowired
	private ClassLoaderService classService; 
	
	@Autowired
	private PropertyService propertyService;
	
	@Autowired
	private ProductService productService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private DocumentService documentService;
	
	@Autowired
	private ProcessingService processingService;
	
	@Autowired
	private FileAttachmentService fileService;
	
	/**
	 * Verified licenses keyed by the UUID of the licensed tenant; written by loadLicenseKey and
	 * saveOrUpdate, read through getTenantKey.
	 */
	private Map<String, LicenseVerification> cachedKeys = new HashMap<>();
	
	/**
	 * Subscription flag from the last successful server response, per licensed tenant UUID; absent
	 * until checkForUpdatedLicense gets a successful reply.
	 */
	private Map<String,Boolean> cachedSubscription = new HashMap<>();

	/**
	 * Cancellation flag from the last successful server response, keyed the same way as
	 * cachedSubscription.
	 */
	private Map<String,Boolean> cachedCancellation = new HashMap<>();
	
	/**
	 * Millisecond time each tenant's cache entry was written; getLicensedFeatureGroup uses it to
	 * expire entries after one day.
	 */
	private Map<String,Long> lastUpdate = new HashMap<>();

	/**
	 * Set true whenever the license server returns any HTTP response, and false when
	 * checkForUpdatedLicense throws.
	 */
	private boolean isLive = true;
	
	@Autowired
	private SchedulerService schedulerService; 
	
	/**
	 * Outside setup mode, an immediate update job runs only when the current group is UNLICENSED;
	 * in setup mode the job is deferred until setup completes.
	 */
	@Override
	public void onApplicationStartup() {
		if(!tenantService.isSetupMode()) {
			if(getLicensedFeatureGroup() == FeatureGroup.UNLICENSED) {
				schedulerService.runNow(new LicenseUpdateJob());
			}
		} else {
			tenantService.onSetupComplete(() -> schedulerService.runNow(new LicenseUpdateJob()));
		}
	}
	
	@Override
	public void initializeTenant(Tenant tenant, boolean initialSetup) {
	}

	@Override
	public final boolean isLicensedPerTenant() {
		return productService.isTenantLicensing();
	}
	
	/**
	 * Must pick the same scope as getLicensedTenant, otherwise the stored configuration and the
	 * cache key would refer to different tenants.
	 */
	private LicenseConfiguration getConfiguration() {
		if(isLicensedPerTenant()) {
			return perTenantDatabase.getObject(LicenseConfiguration.class);
		} else {
			return systemDatabase.getObject(LicenseConfiguration.class);
		}
	}
	
	/**
	 * Reads the license text, verifies it, caches it with a timestamp and returns its SHA-256 hex
	 * so callers can detect a changed license; returns "" when no text could be read.
	 */
	private String loadLicenseKey() {
		
		LicenseConfiguration object = getConfiguration();
		
		String licenseKey = null;
		
		// An attachment takes precedence; the encoded file value in licenseKey is only read when
		// there is no attachment.
		if(Objects.nonNull(object.getLicenseAttachment())) {
			try(InputStream in = fileService.getAttachmentContent(object.getLicenseAttachment().getUuid())) {
				licenseKey = IOUtils.toString(in, "UTF-8");
			} catch (IOException e) {
				log.error("Cannot load license key", e);
			}
		} else {
			if(StringUtils.isNotBlank(object.getLicenseKey())) {
				try(InputStream in = documentService.getFileTypeInputStream(object.getLicenseKey())) {
					licenseKey = IOUtils.toString(in, "UTF-8");
				} catch (IOException e) {
					log.error("Cannot load license key", e);
				}
			}
		}

		if(StringUtils.isNotBlank(licenseKey)) {

			Tenant tent = getLicensedTenant();
			
			
			LicenseVerification cachedKey = new LicenseVerification();
			cachedKey.setLicense(licenseKey);

			// Without the public key resource nothing is cached, yet the hash below is still
			// returned.
			final URL url = classService.getResource("vendor.pub");
			if(Objects.nonNull(url)) {
				
				try(InputStream in = url.openStream()) {
					cachedKey.verifyLicense(IOUtils.toString(in, StandardCharsets.UTF_8.name()), 
												productService.getVendor(), 
												Utils.now().getTime());
					// The cache entry and its timestamp are written together, because
					// getLicensedFeatureGroup reads lastUpdate whenever a cached key exists.
					cachedKeys.put(tent.getUuid(), cachedKey);
					lastUpdate.put(tent.getUuid(), System.currentTimeMillis());
				} catch (IOException e) {
					log.error("Cannot load license key", e);
				}
			}
			
			// The hash covers the raw license text, which lets checkForUpdatedLicense compare the
			// key before and after an update.
			return DigestUtils.sha256Hex(licenseKey);
		}
		
		return "";
	}
	

	private Tenant getLicensedTenant() {
		if(isLicensedPerTenant()) {
			return tenantService.getCurrentTenant();
		} else {
			return tenantService.getSystemTenant();
		}
	}
	
	private LicenseVerification getTenantKey() {
		return cachedKeys.get(getLicensedTenant().getUuid());
	}
	
	/**
	 * Non-revenue products always get PROFESSIONAL, and the system tenant under per-tenant
	 * licensing gets UNLIMITED; only other cases depend on the verified license.
	 */
	@Override
	public FeatureGroup getLicensedFeatureGroup() {
		
		if(!productService.isRevenueGenerating()) {
			return FeatureGroup.PROFESSIONAL;
		}
		
		Tenant tent = getLicensedTenant();
		if(isLicensedPerTenant() && tent.isSystem()) {
			return FeatureGroup.UNLIMITED;
		}
		
		LicenseVerification cachedKey = getTenantKey();
		// Reloads when nothing is cached or the entry is stale; for example, an entry written 25
		// hours ago gives 90,000,000 ms, which exceeds 86,400,000 ms, so the key is read again.
		if(Objects.isNull(cachedKey) || TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis() - lastUpdate.get(tent.getUuid())) {
			loadLicenseKey();
			cachedKey = getTenantKey();
		}
		
		if(Objects.nonNull(cachedKey)) {
			// Only statuses 4 and 16 grant a group, and type 256, labelled the evaluation edition
			// elsewhere, maps to PROFESSIONAL; any other status or unlisted type falls through to
			// UNLICENSED.
			switch(cachedKey.getStatus()) {
			case 4:
			case 16:
				switch(cachedKey.getType()) {
				case 256:
				case 2048:
					return FeatureGroup.PROFESSIONAL;
				case 1024:
					return FeatureGroup.FOUNDATION;
				case 4096:
					return FeatureGroup.ENTERPRISE;
				case 8192:
					return FeatureGroup.UNLIMITED;
				case 16384:
					return FeatureGroup.PROFESSIONAL_PLUS;
				case 512:
					return FeatureGroup.FREE;
				}
				break;
			}

		}
		
		return FeatureGroup.UNLICENSED;
	}

	/**
	 * Verifies the license referenced by object.getLicenseKey, fills in its display fields,
	 * persists it in the matching store and replaces the cache entry. A missing vendor.pub or an
	 * unaccepted status throws ObjectException. An IOException is only logged, and the UUID is
	 * then returned without saving.
	 */
	@Override
	public String saveOrUpdate(LicenseConfiguration object) {
		
		LicenseVerification verification = new LicenseVerification();
		verification.addLicense(documentService.getFileTypeInputStream(object.getLicenseKey()));
		URL url = classService.getResource("vendor.pub");
		
		// Falls back to the absolute resource path before giving up.
		if(Objects.isNull(url)) {
			url = classService.getResource("/vendor.pub");
			if(Objects.isNull(url)) {
				throw new ObjectException("Licensing error");
			}
		}
		
		try(InputStream in = url.openStream()) {
			
			int status = verification.verifyLicense(IOUtils.toString(in, StandardCharsets.UTF_8.name()), 
										 											productService.getVendor(),  
										 											Utils.now().getTime());
			/* The low five bits hold the status, the remaining bits the product type */
			int type = status & ~0x1f;
			// Example: status 4100 (0x1004) splits into type 4096 and stat 4, which is accepted
			// and labelled "Enterprise Edition".
			int stat = status & 0x1f;
			switch(stat) {
			// Status 1 is accepted here as well as 4 and 16. Type 16384 has no label in this
			// switch, so licenseType keeps whatever value it had before.
			case 1:
			case 4:
			case 16:
				switch(type) {
				case 256:
					object.setLicenseType("Evaluation Edition");
					break;
				case 512:
					object.setLicenseType("Free Edition");
					break;
				case 1024:
					object.setLicenseType("Foundation Edition");
					break;
				case 2048:
					object.setLicenseType("Professional Edition");
					break;
				case 4096:
					object.setLicenseType("Enterprise Edition");
					break;
				case 8192:
					object.setLicenseType("Unlimited Edition");
					break;
				}
				object.setLicensedTo(verification.getLicensee());
				// An expiry of Long.MAX_VALUE means the license never expires, and it is shown as
				// "Never".
				if(verification.getExpiryDate() < Long.MAX_VALUE) {
					object.setLicenseExpires(Utils.formatDate(new Date(verification.getExpiryDate())));
				} else {
					object.setLicenseExpires("Never");
				}
				object.setSupportExpires(Utils.formatDate(new Date(verification.getUpdatesUntil())));
				
				Tenant tent = getLicensedTenant();
				if(isLicensedPerTenant()) {
					perTenantDatabase.saveObject(object);
				} else {
					systemDatabase.saveObject(object);
				}
				// The cache is replaced only after the object has been persisted, so readers see
				// the new key together with a fresh timestamp.
				cachedKeys.put(tent.getUuid(), verification);
				lastUpdate.put(tent.getUuid(),System.currentTimeMillis());
				break;
			default:
				throw new ObjectException("The license is invalid!");
			}
			
		} catch (IOException e) {
			log.error("Cannot load license key", e);
		}
		
	
		return object.getUuid();
	}

	/**
	 * Like the other getters below, this reads only the cache and never triggers a load; with
	 * nothing cached it falls back to the current tenant's name.
	 */
	@Override
	public String getLicensee() {
		LicenseVerification cachedKey = getTenantKey();
		if(Objects.nonNull(cachedKey)) {
			return cachedKey.getLicensee();
		}
		return getCurrentTenant().getName();
	}

	@Override
	public String getComments() {
		
		
		LicenseVerification cachedKey = getTenantKey();
		
		if(Objects.nonNull(cachedKey)) {
			return cachedKey.getComments();
		}
		return "";
	}

	@Override
	public String getEdition() {
		
		LicenseVerification cachedKey = getTenantKey();
		
		if(Objects.nonNull(cachedKey)) {
			switch(cachedKey.getType()) {
			case 256:
				return "Evaluation Edition";
			case 512:
				return "Free Edition";
			case 1024:
				return "Foundation Edition";
			case 2048:
				return "Professional Edition";
			case 4096:
				return "Enterprise Edition";
			case 8192:
				return "Unlimited Edition";
			case 16384:
				return "Professional Plus Edition";
			}			
			return "Unknown Edition";
		}
		return "Unlicensed";
		
	}

	@Override
	public boolean isEvaluation() {
		LicenseVerification cachedKey = getTenantKey();
		
		if(Objects.nonNull(cachedKey)) {
			switch(cachedKey.getType()) {
			case 256:
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 when nothing is cached; the same sentinel is used by the other date getters.
	 */
	@Override
	public long getSupportExpires() {
		LicenseVerification cachedKey = getTenantKey();
		
		if(Objects.nonNull(cachedKey)) {
			return cachedKey.getUpdatesUntil();
		}
		return -1;
	}

	@Override
	public long getLicenseExpires() {
		LicenseVerification cachedKey = getTenantKey();
		
		if(Objects.nonNull(cachedKey)) {
			return cachedKey.getExpiryDate();
		}
		return -1;
	}
	

	@Override
	public long getLicenseCreated() {
		LicenseVerification cachedKey = getTenantKey();
		
		if(Objects.nonNull(cachedKey)) {
			return cachedKey.getCreated();
		}
		return -1;		
	}

	@Override
	public void checkForUpdatedLicense() throws Exception {
		
		try {
		
			if(!productService.isRevenueGenerating()) {
				return;
			}
			
			// The hash of the key before the update, compared with the returned hash further down
			// to detect a license change.
			String existingHash = loadLicenseKey();

			boolean wasEval = isEvaluation();
			boolean wasFree = isFree();
			
			if(log.isInfoEnabled()) {
				log.info("Checking license for {} wasEval={} wasFree={}", getCurrentTenant().getName(), wasEval, wasFree);
			}
			
			// The installation UUID is generated and persisted on first use, so later calls send
			// the same value.
			var uuid = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
			var companyName = getCurrentTenant().getName();
			var productCode = productService.getProductCode();
			var userName = getCurrentTenant().getOwnerName();
			var userEmail = getCurrentTenant().getOwnerEmail();
			var seats = getSeatCount();
			
			// The seats field is SeatService.countTable() followed by the licensed count, for
			// example "4/10", or "4/Unlimited" when getSeatCount returns Integer.MAX_VALUE.
			String form = String.format("uuid=%s&productCode=%s&companyName=%s&userName=%s&userEmail=%s&seats=%s", 
						URLEncoder.encode(uuid, "UTF-8"),
						URLEncoder.encode(productCode, "UTF-8"),
						URLEncoder.encode(companyName, "UTF-8"),
						URLEncoder.encode(userName, "UTF-8"),
						URLEncoder.encode(userEmail, "UTF-8"),
						URLEncoder.encode(String.format("%d/%s", App.bean(SeatService.class).countTable(), seats == Integer.MAX_VALUE ? "Unlimited" : String.valueOf(seats)), "UTF-8")
						);
									
			HttpRequest request = HttpRequest.newBuilder()
										.uri(new URI(getLicenseURL() + "/app/api/register"))
										.headers("Content-Type", "application/x-www-form-urlencoded")
										.POST(BodyPublishers.ofString(form))
										.build();
			
			HttpResponse<String> response = HttpClient
					.newBuilder()
					.build()
					.send(request, BodyHandlers.ofString());

			// Any response, even a non-200 one, counts as reaching the server.
			isLive = true;
			if(response.statusCode()!=200) {
				log.warn(String.format("License update failed with status code %d", response.statusCode()));
				return;
			}
			
			String body = response.body();
			
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(response.body());
			if(!node.has("success")) {
				log.warn(String.format("License update failed with response %s", body));
				return;
			}
			
			var success = node.get("success").asBoolean();
			if(!success) {
				log.warn(String.format("License update failed"));
				return;
			}
			// Missing subscription or cancellation values default to false through
			// asBoolean(false).
			cachedSubscription.put(getLicensedTenant().getUuid(), node.get("resource").get("subscription").asBoolean(false));
			cachedCancellation.put(getLicensedTenant().getUuid(), node.get("resource").get("cancelled").asBoolean(false));

			var licenseKey = node.get("resource").get("licenseKey").asText();
			// A failure while storing the new key is only logged, so the cache reload below still
			// runs.
			try {
				log.info("Updating license key");
				var newHash = updateLicense(licenseKey);
				if(!existingHash.equals(newHash)) {
					/* Reset active seats if the licensed number of seats has now decreased. This check does not occur if the 
					 * number of licensed seats increases, we keep assigned seats through that */
					var seatService = App.bean(SeatService.class);
					log.info("License change! Checking {} active seats do not exceed {} licensed seats", seatService.getActiveSeats(), getSeatCount());
					// Seats are reset only when active seats exceed the new licensed count; an
					// increase keeps existing assignments.
					if(seatService.getActiveSeats() > getSeatCount()) {
						seatService.resetSeats();
					}
				}
			} catch(Throwable t) {
				log.error("Failed to update license", t);
			}

			// Reloading refreshes the cache with the stored key and restarts its one-day expiry.
			loadLicenseKey();
			
		} catch(Throwable e) {
			// Every failure marks the server as unreachable; checked exceptions are rethrown
			// unchanged, and other throwables are wrapped in IllegalStateException.
			isLive = false;
			if(e instanceof RuntimeException rex)
				throw rex;
			if(e instanceof Exception rex)
				throw rex;
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Stores a non-blank license key when it differs from the current one and returns its SHA-256
	 * hex; blank input returns "" and stores nothing.
	 */
	@Override
	public String updateLicense(String licenseKey) {
		try {

			if(StringUtils.isNotBlank(licenseKey)) {

				/* Live licensing, if it is not blank, make sure the new license is valid
				 * for us in anyway.
				 */
				
				LicenseVerification verification = new LicenseVerification();
				verification.setLicense(licenseKey);
	
				final URL url = classService.getResource("vendor.pub");
				// Without vendor.pub the verification step is skipped.
				if(Objects.nonNull(url)) {
					
					try(InputStream in = url.openStream()) {
						verification.verifyLicense(IOUtils.toString(in, StandardCharsets.UTF_8.name()), productService.getVendor(), Utils.now().getTime());
					}
					
				}
				
				LicenseVerification existing = getTenantKey();
				if(Objects.nonNull(existing)) {
					/* See if the current one is the same */
					if(existing.getHash().equals(verification.getHash())) {
						log.info("License appears to be the same as the current license.");
						return DigestUtils.sha256Hex(licenseKey);
					}
				}
				
				String encodedKey = Utils.base64Encode(licenseKey);
				
				var object = getConfiguration();
				
				// A save happens only when the base64 of the new text differs from the content
				// already stored in the configuration.
				if(!encodedKey.equals(documentService.getFileTypeEncodedContent( object.getLicenseKey() ))) {
					
					object.setLicenseKey( documentService.encodeFileTypeValue("license.txt", "text/plain", licenseKey.getBytes("UTF-8").length, licenseKey.getBytes("UTF-8")));
					// saveOrUpdate verifies the key again and may throw ObjectException; that
					// exception is not caught here and reaches the caller.
					saveOrUpdate(object);

					/* Reload the current key */
					loadLicenseKey();
					
					if(log.isInfoEnabled()) {
						log.info("Updated license key for {}", getCurrentTenant().getName());
					}
				} else {
					if(log.isInfoEnabled()) {
						log.info("No license change for {}", getCurrentTenant().getName());
					}
	            }
				
				return DigestUtils.sha256Hex(licenseKey);
			}
			
			if(log.isInfoEnabled()) {
				log.info("No license for {}", getCurrentTenant().getName());
			}
			
			return "";
			
		} catch (IOException | UncheckedIOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isSubscription() {
		// Defaults to false until a successful server response has been cached for this tenant.
		var val = cachedSubscription.get(getLicensedTenant().getUuid());

		return val == null ? Boolean.FALSE : val;
	}

	@Override
	public boolean isCancelled() {
		return cachedCancellation.get(getLicensedTenant().getUuid());
	}

	@Override
	public String getLicenseURL() {
		// The host comes from the elvevik.licenseServer system property, with a built-in default
		// when it is unset.
		return "https://" + System.getProperty("elvevik.licenseServer", "store.example");
	}

	/**
	 * True only for a cached key with a valid status that has not expired, where an expiry of
	 * Long.MAX_VALUE never expires.
	 */
	@Override
	public boolean hasLicense() {
		
		LicenseVerification v = getTenantKey();
		if(Objects.isNull(v)) {
			return false;
		}
		if(!v.isValidStatus()) {
			return false;
		}
		if(v.getExpiryDate()==Long.MAX_VALUE) {
			return true;
		}
		return v.getExpiryDate() > System.currentTimeMillis();
		
	}
	
	@Override
	public boolean isLive() {
		return isLive;
	}
	
	@Override
	public long getIssuedDate() {
		LicenseVerification cachedKey = getTenantKey();
		
		if(Objects.nonNull(cachedKey)) {
			return cachedKey.getCreated();
		}
		return -1;
	}
	
	/**
	 * For non-revenue products, elvevik.testSeats forces elvevik.seatCount (default 3); otherwise
	 * a license comment such as "25 Users" yields 25. Every other case returns Integer.MAX_VALUE,
	 * meaning unlimited.
	 */
	@Override
	public int getSeatCount() {
		
		if(!productService.isRevenueGenerating()) {
			if(Boolean.getBoolean("elvevik.testSeats")) {
				return Integer.parseInt(System.getProperty("elvevik.seatCount", "3"));
			}
			
			LicenseVerification key = getTenantKey();
			if(Objects.nonNull(key)) {
				// The whole comment must match, ignoring case, so "25 users" gives 25 but "25
				// Users included" does not match.
				Matcher matcher = userCountPattern.matcher(StringUtils.defaultString(key.getComments()));
				if(matcher.matches()) {
					return Integer.parseInt(matcher.group(1));
				}
			}
		}
		
		return Integer.MAX_VALUE;
	}
	
	@Override
	public String newProcessingJob() {
		// Registers a processing job whose task waits three seconds and then runs
		// checkForUpdatedLicense; an interruption of that wait is ignored.
		return processingService.setupJob("licensing",
								   "purchaseComplete.title",
								   "purchaseComplete.message",
								   "purchaseComplete.applied",
								   "purchaseComplete.notapplied",
								   Utils.getBaseURL(Request.get().getRequestURL().toString() + "/app/ui/about"), 
								   () -> {
									   try {
										   Thread.sleep(3000);
									   } catch (InterruptedException e) {
									   }
									   checkForUpdatedLicense();
								   });
		
	}
	
	private static String USER_COMMENTS_REGEX = "^(\\d+)\\sUsers$";
	private Pattern userCountPattern = Pattern.compile(USER_COMMENTS_REGEX, Pattern.CASE_INSENSITIVE);
	
	@Override
	public boolean isFree() {
		// Goes through getLicensedFeatureGroup, so this call can reload a missing or stale cache
		// entry.
		return getLicensedFeatureGroup() == FeatureGroup.FREE;
	}

	/**
	 * More seats are held than the licence allows.
	 */
	@Override
	public boolean hasExceededUserCount() {
		return App.bean(SeatService.class).getActiveSeats() > getSeatCount();
	}
}
