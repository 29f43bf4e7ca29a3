/*
 * Licence state read by the features plugin: the licensed feature group, expiry times in epoch
 * milliseconds, and subscription and evaluation flags. It also offers operations to refresh or
 * replace the licence, and helpers that build URLs on the licence server.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.permissions.FeatureGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public interface LicenseConfigurationService {
	
	FeatureGroup getLicensedFeatureGroup();
	
	boolean isLicensedPerTenant();
	
	void checkForUpdatedLicense() throws Exception;
	
	long getSupportExpires();
	
	long getLicenseExpires();
	
	long getLicenseCreated();

	String getEdition();
	
	String getComments();

	String getLicensee();

	String getLicenseURL();

	boolean hasLicense();

	boolean isLive();

	long getIssuedDate();

	boolean isSubscription();

	boolean isCancelled();

	int getSeatCount();

	boolean isEvaluation();

	String newProcessingJob();

	String updateLicense(String license);

	String saveOrUpdate(LicenseConfiguration configuration);

	boolean isFree();

	boolean hasExceededUserCount();

	/**
	 * Only returnTo is URL-encoded; licenseUrl and uuid are inserted as given. UTF-8 is a standard
	 * Java charset, so the wrapped exception is not expected in practice.
	 */
	static String toBuyUrl(String licenseUrl, String returnTo, String uuid) {
		try {
			return licenseUrl + "/app/api/purchaseOptions?uuid=" + uuid + "&returnTo=" + URLEncoder.encode(returnTo, "UTF-8") ;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Same shape as toBuyUrl, but targets the manage endpoint that the About page form posts to.
	 */
	static String toManageUrl(String licenseUrl, String returnTo, String uuid) {
		try {
			return licenseUrl + "/app/api/stripe/manage?uuid=" + uuid + "&returnTo=" + URLEncoder.encode(returnTo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
