/*
 * Manages product release versions. Before a version is saved, its download links are checked. The
 * service keeps per-product caches of the newest public release and the newest development build,
 * and emails release notes to customers who hold licences for the product. Public releases and
 * development builds are the same entity, told apart only by the publicVersion flag, and "newest"
 * means the greatest lastModified. The two caches fill lazily through the getCached methods and
 * rely on the listeners registered at startup to empty a product's entries whenever one of its
 * versions is saved. Tenant initialization runs a one-off pass that marks non-snapshot versions
 * public.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.PropertyService;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.DownloadProduct;
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;
import com.sshtools.common.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReleaseServiceImpl extends AbstractUUIDObjectServceImpl<ReleaseVersion> implements ReleaseService, StartupAware, TenantAware {

	/**
	 * Identifier of the message template that every release notification uses, for both real and
	 * test sends.
	 */
	private static final String RELEASE_NOTIFICATION = "14f24223-1116-4a6d-b868-acd44abb6982";
	
	private Logger log = LoggerFactory.getLogger(ReleaseServiceImpl.class);
	
	@Autowired
	private EventService eventService; 

	@AutowiredExtension
	private MessageService messageService;

	@Autowired
	private LicenseService licenseService;
	
	@AutowiredExtension
	private CRMUserDatabase userDatabase;
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private UsageService usageService;

	@Autowired
	private PropertyService propertyService;

	@Override
	public void onApplicationStartup() {
		// Every download link is fetched before a version is saved, and an ObjectException raised
		// by verifyURL propagates out of this listener.
		eventService.saving(ReleaseVersion.class, (e) -> verifyRelease(e.getObject()));
		// Both the release and development caches are evicted, keyed by
		// product UUID, so the next lookup re-queries.
		eventService.saved(ReleaseVersion.class, (e) -> {
			getReleaseCache().remove(e.getObject().getProduct().getUuid());
			getDevelopmentCache().remove(e.getObject().getProduct().getUuid());
		});
	}
	
	/**
	 * Named cache from product UUID to that product's newest public release, created on first use.
	 */
	private Map<String,ReleaseVersion> getReleaseCache() {
		return cacheService.getCacheOrCreate("releaseVersions", String.class, ReleaseVersion.class);
	}

	/**
	 * Keyed the same way as the release cache, but holds the build chosen by
	 * getDevelopmentVersion.
	 */
	private Map<String,ReleaseVersion> getDevelopmentCache() {
		return cacheService.getCacheOrCreate("developmentVersions", String.class, ReleaseVersion.class);
	}
	
	@Override
	public ReleaseVersion getCachedRelease(DownloadProduct product) {
		
		Map<String,ReleaseVersion> cache = getReleaseCache();
		// Checks containsKey before get, so any entry already stored is returned without a
		// database query.
		if(cache.containsKey(product.getUuid())) {
			return cache.get(product.getUuid()); 
		}
		
		ReleaseVersion v = getReleaseVersion(product);
		cache.put(product.getUuid(), v);
		return v;
	}
	
	@Override
	public ReleaseVersion getCachedDevVersion(DownloadProduct product) {
		
		// Unlike getCachedRelease, a null result is not stored, so a product with no current
		// development build is looked up again on every call until one exists.
		Map<String,ReleaseVersion> cache = getDevelopmentCache();
		if(cache.containsKey(product.getUuid())) {
			return cache.get(product.getUuid()); 
		}
		
		ReleaseVersion v = getDevelopmentVersion(product);
		if(Objects.nonNull(v)) {
			cache.put(product.getUuid(), v);
		}
		return v;
	}
	
	private void sendReleaseNotes(ReleaseVersion v) {

		ProductGroup product = v.getProduct();
		
		// Tracks customers already handled, relying on Customer equality, so a customer holding
		// several licences for this product is mailed only once.
		HashSet<Customer> customers = new HashSet<>(); 
		for(License license : licenseService.getLicensesForProduct(product)) {
			if(!customers.contains(license.getCustomer())) {
				if(log.isInfoEnabled()) {
					log.info("Sending release notifications to customer {}", license.getCustomer().getName());
				}
				
				customers.add(license.getCustomer());
				// Each of the customer's users is mailed only when that user's own notification
				// setting is on.
				for(CRMUser user : userDatabase.searchUsers(license.getCustomer())) {
					if(user.getSendNotifications()) {
						sendReleaseNotes(v, user);
					}
				}
			}
		}
	}
	
	private void sendReleaseNotes(ReleaseVersion v, User user) {

		StaticResolver data = new StaticResolver();
		// The base URL is taken from the request currently being served, so this method is meant
		// to run while a request is handled; the link points at the download page for this
		// version.
		data.addToken("releaseURL", Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/product-download/" + v.getUuid());
		data.addToken("version", v.getName());
		data.addToken("changelog", v.getChangeLog());
		data.addToken("releaseProduct", v.getProduct().getName());
		data.addToken("releaseNotes", v.getReleaseNotes());
		data.addToken("releaseUUID", v.getUuid());
		data.addToken("productUUID", v.getProduct().getUuid());
		
		messageService.sendMessage(RELEASE_NOTIFICATION, data, new RecipientHolder(user));
	
	}
	
	private void verifyRelease(ReleaseVersion v) {

		// The two type checks are independent, so a product that is both kinds has both sets of
		// links checked.
		if(v.getProduct() instanceof DownloadProduct) {
			
			DownloadProduct dp = (DownloadProduct) v.getProduct();
			for(String downloadURL : dp.getPublicFiles()) {
				// Each __VERSION__ in a link is replaced by the version name, so with name 1.4.2
				// the link .../app-__VERSION__.zip is checked as .../app-1.4.2.zip.
				verifyURL(downloadURL.replace("__VERSION__", v.getName()));
			}			
		}
	
		if(v.getProduct() instanceof LicensedProduct) {
			
			LicensedProduct lp = (LicensedProduct) v.getProduct();
			for(Edition ed : lp.getEditions() ) {
				for(String downloadURL : ed.getLicensedDownloads()){
					verifyURL(downloadURL.replace("__VERSION__", v.getName()));
				}
			}
		}
	}
	
	private void verifyURL(String downloadURL) {
		// The file name is taken before the try so that the error can name it even when the URL
		// itself is malformed.
		String filename = FileUtils.lastPathElement(downloadURL);
		try {
			URL url = new URL(downloadURL);
			// The whole body is read and discarded, so a link passes only if it opens and streams
			// to the end; any IOException, including a malformed URL, becomes an ObjectException
			// in the releaseVersions bundle.
			try(InputStream in = url.openStream()) {
				IOUtils.copy(in, NullOutputStream.INSTANCE);	
			}
		} catch (IOException e) {
			throw new ObjectException("releaseVersions", "release.error", filename);
		}
	}

	@Override
	protected Class<ReleaseVersion> getResourceClass() {
		return ReleaseVersion.class;
	}

	@Override
	public void release(ReleaseVersion v) {

		// The version is marked public and saved first, and notifications go out only when release
		// notes exist; null or empty notes skip mailing.
		v.setPublicVersion(true);
		objectDatabase.saveOrUpdate(v);
		
		if(StringUtils.isNotEmpty(v.getReleaseNotes())) {
			sendReleaseNotes(v);
		}
	}

	@Override
	public ReleaseVersion getReleaseVersion(DownloadProduct product) {
		// Picks the most recently modified public version of this product; releaseDate plays no
		// part in the choice.
		return objectDatabase.max(ReleaseVersion.class, "lastModified", 
				SearchField.eq("product.uuid", product.getUuid()),
				SearchField.eq("publicVersion", Boolean.TRUE));
	}

	@Override
	public ReleaseVersion getDevelopmentVersion(DownloadProduct product) {

		// An ObjectNotFoundException from the release lookup is swallowed, so a product with no
		// public release still yields its development build, while the same exception from the
		// build lookup returns null. Example: a release modified at 10:00 and a build at 11:00
		// gives the build; a build at 09:00, or at exactly 10:00, gives null because after is
		// strict.
		try {
			ReleaseVersion releaseVersion = null;
			try {
				releaseVersion = getReleaseVersion(product);
			} catch(ObjectNotFoundException e) {}
			
			ReleaseVersion v =  objectDatabase.max(ReleaseVersion.class, "lastModified", 
					SearchField.eq("product.uuid", product.getUuid()),
					SearchField.eq("publicVersion", Boolean.FALSE));
			
			if(Objects.isNull(releaseVersion)) {
				/**
				 * No release so we return the snapshot version
				 */
				return v;
			} else if(v.getLastModified().after(releaseVersion.getLastModified())) {
				/**
				 * Snapshot version exists after the release version so its current so 
				 * we will return the snapshot version
				 */
				return v;
			} else {
				/**
				 * Release version is current a later version so we will return null
				 */
				return null;
			}
		} catch(ObjectNotFoundException e) {
			return null;
		}
	}

	@Override
	public void testReleaseNotification(ReleaseVersion v) {
		// Sends only to the signed-in user, ignoring that user's notification setting, with the
		// same tokens as a real notification.
		sendReleaseNotes(v, getCurrentUser());
	}
	
	@Override
	public long getDownloads(Date from, Date to, ProductGroup product) {
		
		// With the elvevik.development system property set, a random count from 0 to 999 is
		// returned instead of recorded usage.
		if(Boolean.getBoolean("elvevik.development")) {
			return Integer.valueOf(Double.valueOf(Math.random() * 1000).intValue()).intValue();
		}
		
		// Sums the usage events named download for the product's code between the two dates.
		return usageService.sumAnd(from, to, "download", product.getCode());
	}

	@Override
	public Collection<ReleaseVersion> getReleases(ProductGroup product) {
		// Returns public versions only, with the newest release date first.
		return objectDatabase.searchObjects(ReleaseVersion.class, SortOrder.DESC, "releaseDate", SearchField.eq("product.uuid", product.getUuid()), SearchField.eq("publicVersion", true));				
	}

	@Override
	public Collection<ReleaseVersion> getSnapshotVesions() {
		// Versions selected by a name pattern ending in -SNAPSHOT; the nightly timestamp job walks
		// this list.
		return objectDatabase.searchObjects(ReleaseVersion.class, SearchField.like("name", ".*-SNAPSHOT"));		
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {

		// One-off pass guarded by a property that defaults to true: each version whose name lacks
		// the -SNAPSHOT suffix and is not already public (null counts as not public) is marked
		// public and saved.
		if(propertyService.getBoolean("updatePublicReleases",true)) {
			for(ReleaseVersion version : allObjects()) {
				if(!version.getName().endsWith("-SNAPSHOT")) {
					if(!Boolean.TRUE.equals(version.getPublicVersion())) {
						version.setPublicVersion(true);
						saveOrUpdate(version);
					}
				}
			}	
		}
		// The flag is cleared even when the pass was skipped, so later initializations do not
		// repeat it.
		propertyService.setBoolean("updatePublicReleases", false);
	}

}
