/*
 * Checks passwords against the public Pwned Passwords range service and keeps a per-user record of
 * clean results so that repeat checks can be skipped. Verification hashes the password with SHA-1.
 * It reuses a stored result when that result matches and is younger than the configured threshold.
 * Otherwise it queries the service, logs usage, and either throws on a match or saves a new clean
 * record. The two requiresPasswordCheck methods read the same records to decide whether a check is
 * due. A startup listener runs verification on each verifyPassword event while the feature is
 * configured and enabled.
 */
package com.elvevik.plugins.breach;

import com.elvevik.api.app.J;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.PasswordEnabledUserDatabaseImpl;
import com.elvevik.api.user.User;
import com.elvevik.api.user.VerifyPasswordEvent;
import com.elvevik.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@LicensedFeature(value = HaveIBeenPwnedService.FEATURE, group = FeatureGroup.PROFESSIONAL)
public class HaveIBeenPwnedServiceImpl implements HaveIBeenPwnedService, StartupAware {

	public static final String RESOURCE_BUNDLE = "HaveIBeenPwnedService";
	/**
	 * Usage key recorded for each remote query, both in the current tenant and under the system
	 * tenant.
	 */
	public static final String PASSWORD_BREACH_CHECK = "passwordBreachCheck";
	
	static Logger log = LoggerFactory.getLogger(HaveIBeenPwnedServiceImpl.class);
	
	/**
	 * The five-character hash prefix is appended to this base, unless the elvevik.breach.rangeUrl
	 * system property supplies another one.
	 */
	final String BASE_URL = "https://api.pwnedpasswords.com/range/";
	
	@Autowired
	private ProductService productService;
	
	@Autowired
	private FeatureEnablementService featureService;
	
	@Autowired
	private SingletonObjectDatabase<PasswordBreachConfiguration> config;
	
	@Autowired
	private EventService eventService;
	
	/**
	 * Clean results, each holding a username, the SHA-1 suffix and the local hash; they are
	 * written only when the service reports no match.
	 */
	@Autowired
	private TenantAwareObjectDatabase<BreachedPasswordResult> checkedDatabase;
	
	@Autowired
	private UsageService usageService;
	
	@Autowired
	private TenantService tenantService;
	
	@Override
	public void verifyPasswordIsPwned(User user, String password) {
			
		doAPIVerification(user, password);
			
	}

	@Override
	public boolean requiresPasswordCheckFromFullPassword(User user, String password) {
		
		// Start of the validity window: a 7-day threshold gives the date seven days before today,
		// and only records created after it count.
		Date threshold = DateUtils.addDays(
				Utils.today(), 
				-(int)config.getObject(PasswordBreachConfiguration.class).getCheckThresholdDays());
		
		// True only when the feature is enabled and no recent record matches this user and
		// password, so an unchecked or expired password needs a check.
		return isFeatureEnabled() 
				&& checkedDatabase.count(
			BreachedPasswordResult.class,
			SearchField.gt("created", threshold),
			SearchField.eq("username", user.getUsername()), 
			SearchField.and(
					SearchField.eq("passwordHash", DigestUtils.sha1Hex(password).toUpperCase().substring(5)),
					SearchField.eq("localHash", PasswordEnabledUserDatabaseImpl.generatePasswordPartHash(user.getUsername(), password)))) == 0L;
	}
	
	@Override
	public boolean requiresPasswordCheckFromPasswordHash(User user, String passwordHash) {
		
		Date threshold = DateUtils.addDays(
				Utils.today(), 
				-(int)config.getObject(PasswordBreachConfiguration.class).getCheckThresholdDays());
		
		// Uses the same window as the full-password variant, but matches only the stored local
		// hash because only the hash is given.
		return isFeatureEnabled()
				&& checkedDatabase.count(
						BreachedPasswordResult.class,
						SearchField.gt("created", threshold),
						SearchField.eq("username", user.getUsername()), 
						SearchField.eq("localHash", passwordHash)) == 0L;
	}
	
	/**
	 * Throws on a breach. It returns normally on a recent clean record, on a 404, on unlisted
	 * status codes, or when the request fails with an I/O, interrupt or URI error, which is only
	 * logged.
	 */
	private void doAPIVerification(User user, String password) {
		
		var cfg = config.getObject(PasswordBreachConfiguration.class);
		var apikey = cfg.getApiKey();
		
		if(StringUtils.isBlank(apikey)) {
			if(J.b(FeatureEnablementService.class).isEnabled(HaveIBeenPwnedService.FEATURE)) {
				apikey = "YOUR_HIBP_API_KEY";
			}
		}
		
		// The 40-character uppercase hex digest splits into a 5-character prefix, which is sent,
		// and a 35-character suffix, which is matched locally.
		String tmp = DigestUtils.sha1Hex(password).toUpperCase();
		String hashSend = tmp.substring(0, 5);
		String hashCheck = tmp.substring(5);
		
		var localHash = PasswordEnabledUserDatabaseImpl.generatePasswordPartHash(user.getUsername(), password);
		
		try {
			// If no record is found, the empty catch below goes straight to the query.
			var result = checkedDatabase.get(BreachedPasswordResult.class, SearchField.eq("username", user.getUsername()));
			if(result.getPasswordHash().equals(hashCheck) && result.getLocalHash().equals(localHash)) {
				if(log.isInfoEnabled()) {
					log.info("There is a previous breach check for user {} and their current password", user.getUsername());
				}
				// Counted from the current time. Example: with 7 days, a record created eight days
				// ago has expired and leads to a new query.
				Date notBefore = DateUtils.addDays(Utils.now(), -cfg.getCheckThresholdDays());
				if(result.getCreated().after(notBefore)) {
					if(log.isInfoEnabled()) {
						log.info("Password has been previously checked for {} and result is still valid", user.getUsername());
					}
					return;
				} else {
					if(log.isInfoEnabled()) {
						log.info("Password check has expired for {}", user.getUsername());
					}
				}
			}
			
			// Reached for a record of another password or an expired one, which is removed before
			// querying again.
			checkedDatabase.delete(result);
			
		} catch(ObjectNotFoundException e) {
			
		}
		
		var url = System.getProperty("elvevik.breach.rangeUrl", BASE_URL) + hashSend;
		try {
			var request = HttpRequest.newBuilder().uri(new URI(url)).headers("hibp-api-key", apikey).headers("User-Agent", productService.getProductName()).GET().build();
			var response = HttpClient.newBuilder().build().send(request, HttpResponse.BodyHandlers.ofString());
			
			// Logged before the status is examined, so error and breach responses are counted as
			// well.
			usageService.log(1L, PASSWORD_BREACH_CHECK, user.getUuid());
			if(!tenantService.getCurrentTenant().isSystem()) {
				tenantService.asSystem(() -> usageService.log(1L, PASSWORD_BREACH_CHECK, user.getUuid()));
			}
			
			switch(response.statusCode()) {
				case 200:
					// Each body line begins with a hash suffix under the sent prefix, so a line
					// starting with ours means the password appears in breach data.
					String respString = response.body();
					BufferedReader reader = new BufferedReader(new StringReader(respString));
					String line;
					while ((line = reader.readLine()) != null) {
						if(line.startsWith(hashCheck)) {
							
							
							// On a match, publishes the event, counts it like the query, and
							// throws with the configured new-password message without storing
							// anything.
							eventService.publishEvent(new PasswordBreachDetectedEvent(user));
							usageService.log(1L, PasswordBreachDetectedEvent.RESOURCE_KEY, user.getUuid());
							if(!tenantService.getCurrentTenant().isSystem()) {
								tenantService.asSystem(() -> usageService.log(1L, PasswordBreachDetectedEvent.RESOURCE_KEY, user.getUuid()));
							}
							
							throw new PasswordBreachedException(cfg.getNewPasswordBreachMessage());
						}
					}
					// No line matched, so a clean result is stored and later checks within the
					// threshold can skip the service.
					var result = new BreachedPasswordResult();
					result.setUsername(user.getUsername());
					result.setPasswordHash(hashCheck);
					result.setLocalHash(localHash);
					checkedDatabase.saveOrUpdate(result);
				
				return;	
				// These statuses raise IllegalStateException with one generic message; 404 returns
				// without storing a result.
				case 403:
					throw new IllegalStateException("Password breach API configuration error.");
				case 404:
					return;
				case 429:
					throw new IllegalStateException("Password breach API configuration error.");
				case 503:
					throw new IllegalStateException("Password breach API configuration error.");	
				case 401:
					throw new IllegalStateException("Password breach API configuration error.");
				case 400:
					throw new IllegalStateException("Password breach API configuration error.");
			}
		} catch (IOException | InterruptedException | URISyntaxException e) {
			log.error("Error sending API request", e);
		}
	}

	@Override
	public void onApplicationStartup() {
		
		// The listener casts each verifyPassword event and checks only when the configuration
		// switch and the feature are both on; a breach exception is thrown out of the listener.
		eventService.on("verifyPassword", e -> {
			VerifyPasswordEvent evt = (VerifyPasswordEvent)e;
			
			var cfg = config.getObject(PasswordBreachConfiguration.class);
			if(cfg.getEnabled() && isFeatureEnabled()) {
				verifyPasswordIsPwned(evt.getUser(), new String(evt.getPassword()));
			}
		});
	}

	private boolean isFeatureEnabled() {
		return featureService.isEnabled(HaveIBeenPwnedService.FEATURE);
	}
}
