/*
 * Holds one download: release, platform, client IP address, user agent and user.
 */
package com.elvevik.plugins.licensing.downloads;

import com.elvevik.api.user.User;

public class Download { 
	
	ProductRelease release;
	ProductPlatform platform;
	String ipAddress;
	String userAgent;
	User user;
	
}
