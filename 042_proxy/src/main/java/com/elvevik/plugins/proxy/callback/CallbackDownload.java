package com.elvevik.plugins.proxy.callback;

/**
 * One package of the callback agent offered by the update feed: where it is, for which platform,
 * and its kind of package.
 */
public class CallbackDownload {

	private final String url;
	private final String platform;
	private final String packageType;

	public CallbackDownload(String url, String platform, String packageType) {
		this.url = url;
		this.platform = platform;
		this.packageType = packageType;
	}

	public String getUrl() {
		return url;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPackageType() {
		return packageType;
	}
}
