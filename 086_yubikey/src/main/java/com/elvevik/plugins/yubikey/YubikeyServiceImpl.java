/*
 * Stores and finds YubiKey devices in the per-user object database. Existence checks count records
 * by resource key, and key lookups match the device name. At application startup it registers the
 * authentication page with the provider bean.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractPersonalUUIDObjectServceImpl;
import com.elvevik.api.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class YubikeyServiceImpl extends AbstractPersonalUUIDObjectServceImpl<YubikeyDevice> implements YubikeyService, StartupAware {
	
	@Autowired
	private PersonalObjectDatabase<YubikeyDevice> deviceDatabase;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Override
	public boolean hasDevice(User user) {
		// True when the user owns at least one record with the "yubikeys" resource key; zero
		// records gives false.
		return deviceDatabase.getPersonalObjectCount(
				YubikeyDevice.class, 
				user, 
				SearchField.eq("resourceKey", YubikeyDevice.RESOURCE_KEY)) > 0;
	}

	@Override
	public YubikeyDevice getYubikey(String id, User user) {
		// Matches the name field, which holds the 12-character id that YubikeyAuthenticationPage
		// saves.
		return deviceDatabase.getPersonalObject(
				YubikeyDevice.class,
				user,
				SearchField.eq("name", id));
	}

	@Override
	protected Class<YubikeyDevice> getResourceClass() {
		return YubikeyDevice.class;
	}

	@Override
	public void onApplicationStartup() {
		// The provider is fetched from the application context at startup and paired with the page
		// class it authenticates through.
		authenticationService.registerAuthenticationPage(
				ApplicationServiceImpl.getInstance().getBean(YubikeyAuthenticationProvider.class),
				YubikeyAuthenticationPage.class);
	}

}
