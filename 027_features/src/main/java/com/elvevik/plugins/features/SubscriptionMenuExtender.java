/*
 * Restricts the application menu to a fixed set of menu uuids while a user context exists and the
 * install is unlicensed or over its user count.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.menu.ApplicationMenu;
import com.elvevik.api.ui.menu.ApplicationMenuExtender;

import java.util.HashSet;
import java.util.Set;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SubscriptionMenuExtender implements ApplicationMenuExtender {


	@Autowired
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private TenantService tenantService;
	
	Set<String> allowedMenus = new HashSet<>();
	
	/**
	 * Seeds the allowed set, including the licensing menu, so a restricted user can still reach
	 * licensing.
	 */
	public SubscriptionMenuExtender() {
		allowMenu("a6355638-3ff9-4213-81e4-d193282d84bf");
		allowMenu("1ec79cb8-fc68-465c-b447-c6eca31ea2e8");
		allowMenu("7dc19db3-0547-451f-8f7b-cf5c3e147c97");
		allowMenu(LicenseMenu.MENU_UUID);
		allowMenu("c8d39ed7-9f9d-484b-8305-04d1743d47ab");
		allowMenu("89519436-6b47-44ff-8432-333de2d0a125");
	}

	@Override
	public boolean isExtending(ApplicationMenu menu) {
		// Under per-tenant licensing the system tenant is never restricted, whatever its license
		// state.
		if(licenseService.isLicensedPerTenant() && tenantService.isSystemTenant()) {
			return false;
		}
		return permissionService.hasUserContext() && (!licenseService.hasLicense() || licenseService.hasExceededUserCount());
	}

	@Override
	public boolean isVisible(ApplicationMenu menu) {
		// Applies only while isExtending holds; menus outside the allowed set are then hidden.
		return allowedMenus.contains(menu.getUuid());
	}

	/**
	 * Adds to a HashSet, so allowing the same uuid twice has no extra effect.
	 */
	public void allowMenu(String uuid) {
		allowedMenus.add(uuid);
	}

}
