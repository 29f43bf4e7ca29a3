/*
 * Personal-scope record for a user's YubiKey; it can be created but not updated. Creation starts a
 * temporary authentication with this page's UUID, and the page stores the key id as the device
 * name.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.auth.AuthenticationDevice;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.template.CreateURL;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = YubikeyDevice.RESOURCE_KEY, creatable = true, updatable = false, scope = ObjectScope.PERSONAL)
@CreateURL(value = "/app/api/start-temporary-auth/" + YubikeyAuthenticationPage.AUTHENTICATOR_UUID, i18n = "yubikeys")
public class YubikeyDevice extends AuthenticationDevice {

	private static final long serialVersionUID = 424733134414588735L;
	
	public static final String RESOURCE_KEY = "yubikeys";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	
}
