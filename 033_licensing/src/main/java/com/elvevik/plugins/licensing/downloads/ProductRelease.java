/*
 * One release version with its change log, release notes and supported platforms.
 */
package com.elvevik.plugins.licensing.downloads;

import java.util.Collection;

public class ProductRelease {

	String version;
	String changeLog;
	String releaseNotes;
	
	Collection<ProductPlatform> platforms;
	
}
