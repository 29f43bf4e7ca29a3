/*
 * Stand-in for the platform that loads these plug-ins: the base of plug-in controllers, giving the
 * user and tenant of the current request.
 */
package com.elvevik.api.permissions;

import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedController {

	@Autowired
	protected SessionUtils sessionUtils;

	@Autowired
	protected TenantService tenantService;

	@Autowired
	protected PermissionService permissionService;

	/**
	 * Works as the system user until clearUserContext.
	 */
	protected void setupSystemContext() {
		permissionService.setupSystemContext();
	}

	protected User getCurrentUser() {
		return permissionService.getCurrentUser();
	}

	protected Tenant getCurrentTenant() {
		return tenantService.getCurrentTenant();
	}

	protected boolean hasUserContext() {
		return permissionService.hasUserContext();
	}

	/**
	 * Makes the user the current user of this thread until clearUserContext; there must be one.
	 */
	protected void setupUserContext(User user) {
		if (user == null) {
			throw new UnauthorizedException("Not signed in");
		}
		permissionService.setupUserContext(user);
	}

	/**
	 * Makes the request's signed-in user the current user of this thread until clearUserContext.
	 */
	protected void setupUserContext(HttpServletRequest request) {
		setupUserContext(sessionUtils.getCurrentUser());
	}

	/**
	 * Makes the signed-in user the current user of this thread until clearUserContext.
	 */
	protected void setupUserContext() {
		setupUserContext(sessionUtils.getCurrentUser());
	}

	protected void clearUserContext() {
		permissionService.clearUserContext();
	}
}
