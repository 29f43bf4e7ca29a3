/*
 * Contract for unlocking a user's account. It also defines shared string keys for attributes such
 * as domain, device id, username, private key, secret and last error, plus a disable-branding flag
 * key.
 */
package com.elvevik.plugins.windows;

import com.elvevik.api.user.User;

public interface WinloginService {

	public static final String ATTR_DOMAIN = "domain";

	public static final String ATTR_DEVICE_ID = "deviceId";

	public static final String ATTR_USERNAME = "username";

	public static final String ATTR_PRIVATE_KEY = "privateKey";

	public static final String ATTR_SECRET = "secret";

	public static final String ATTR_E = "e";

	public static final String ATTR_F = "f";

	public static final String ATTR_LAST_ERROR = "lastError";

	public static final String DISABLE_BRANDING = "disableBranding";

	public void unlockAccount(User user);
}
