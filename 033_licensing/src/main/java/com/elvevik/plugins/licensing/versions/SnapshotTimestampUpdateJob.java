/*
 * Nightly job that moves each snapshot version's release date forward to the Last-Modified time
 * reported by its product's first public file. Under its six-field cron, seconds first, it runs
 * once a day at 01:00.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Objects;

import org.jline.utils.Log;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(key = "snapshotTimestampUpdateJob", bundle = ReleaseVersion.RESOURCE_KEY, onConflict=ConflictResolution.IGNORE)
@ScheduledTaskConfig("0 0 1 * * *")
public class SnapshotTimestampUpdateJob implements ScheduledTask {

	private static final long serialVersionUID = -5564347171197219514L;

	@Autowired
	private ReleaseService releaseService;

	@Override
	public void execute() throws Exception {
		for(ReleaseVersion release : releaseService.getSnapshotVesions()) {
			updateSnapshotTimestamp(release);
		}
	}

	private void updateSnapshotTimestamp(ReleaseVersion release) {
		Date date = getLastModifiedHeader(release);
		// Dates only move forward: a header later than the stored date (or lastModified when none
		// is stored) is saved, and an earlier one is ignored. A missing header yields time zero,
		// which falls before any real stored date, so nothing changes.
		if(Objects.nonNull(date) && date.after(release.getReleaseDate())) {
			release.setReleaseDate(date);
			releaseService.saveOrUpdate(release);
		}
	}
	
	private Date getLastModifiedHeader(ReleaseVersion release) {
		LicensedProduct product = (LicensedProduct) release.getProduct();
		if(!product.getPublicFiles().isEmpty()) {
			try {
			    // Only the first public file in the product's collection is consulted.
			    URL url = new URL(product.getPublicFiles().iterator().next());
			    URLConnection c = url.openConnection();
			    try {
			    	return new Date(c.getLastModified());
			    } finally {
			    	// The connection is released after the header is read: HTTP connections are
			    	// disconnected, and others have their input stream closed, with any close
			    	// error dropped.
			    	if(c instanceof HttpURLConnection) {
			    		((HttpURLConnection) c).disconnect();
			    	} else {
			    		try {
			    			c.getInputStream().close();
			    		} catch (IOException ignored) {
			    		}
			    	}
			    }
			} catch (IOException e) {
				// Connection failures are logged and the method returns null, which leaves the
				// version untouched.
				Log.error("Failed to parse release version {} URL", product.getPublicFiles().iterator().next());
			}
		}
		return null;
	}
}
