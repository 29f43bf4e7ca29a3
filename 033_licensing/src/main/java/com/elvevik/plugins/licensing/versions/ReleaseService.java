/*
 * Declares the release-version operations the controller depends on. These are releasing and
 * test-notifying a version, finding a product's current, development or cached release, listing a
 * product's releases and snapshot versions, and counting downloads.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.plugins.licensing.products.DownloadProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;

import java.util.Collection;
import java.util.Date;

public interface ReleaseService  extends AbstractUUIDObjectService<ReleaseVersion> { 
	
    /**
     * Equals the "download" key the controller passes to usageService.log.
     */
    static final String DOWNLOAD_USAGE_KEY = "download";

	void release(ReleaseVersion version);
	
	ReleaseVersion getReleaseVersion(DownloadProduct product);
	
	ReleaseVersion getDevelopmentVersion(DownloadProduct product);
	
	ReleaseVersion getCachedRelease(DownloadProduct product);

	ReleaseVersion getCachedDevVersion(DownloadProduct product);

	void testReleaseNotification(ReleaseVersion release);
	
    /**
     * The chart endpoints call this with consecutive windows in which each end date is the next
     * start date.
     */
    long getDownloads(Date startDate, Date endDate, ProductGroup product);

    Collection<ReleaseVersion> getReleases(ProductGroup product);

    Collection<ReleaseVersion> getSnapshotVesions();

}
