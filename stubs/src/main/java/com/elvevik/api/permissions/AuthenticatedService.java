/*
 * Stand-in for the platform that loads these plug-ins: the base of services that work for the
 * current tenant.
 */
package com.elvevik.api.permissions;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedService {

	@Autowired
	protected TenantService tenantService;

	@Autowired
	private PermissionService permissionService;

	protected Tenant getCurrentTenant() {
		return tenantService.getCurrentTenant();
	}

	protected void assertWrite(String resourceKey) {
		permissionService.assertWrite(resourceKey);
	}

	protected void assertPermission(String permission) {
		permissionService.assertPermission(permission);
	}

	protected boolean hasUserContext() {
		return permissionService.hasUserContext();
	}

	/**
	 * True while this thread acts as the system user.
	 */
	protected boolean hasSystemContext() {
		return permissionService.hasSystemContext();
	}

	/**
	 * Acts as the system user until clearUserContext.
	 */
	protected void setupSystemContext() {
		permissionService.setupSystemContext();
	}

	protected void clearUserContext() {
		permissionService.clearUserContext();
	}

	protected com.elvevik.api.user.User getCurrentUser() {
		return com.elvevik.api.app.App.bean(PermissionService.class).getCurrentUser();
	}
}
