/*
 * Stand-in for the platform that loads these plug-ins: the base of plug-in controllers, giving the
 * user and tenant of the current request.
 */
package com.elvevik.api.permissions;

import com.elvevik.api.app.App;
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

	/**
	 * Acts as the request's signed-in user on this thread until clearUserContext.
	 *
	 * @throws UnauthorizedException where no one is signed in
	 */
	protected void setupUserContext(HttpServletRequest request) {
		var user = sessionUtils.getCurrentUser();
		if (user == null) {
			throw new UnauthorizedException("Please sign in");
		}
		App.bean(PermissionService.class).setupUserContext(user);
	}

	protected void clearUserContext() {
		App.bean(PermissionService.class).clearUserContext();
	}

	protected User getCurrentUser() {
		return sessionUtils.getCurrentUser();
	}

	protected Tenant getCurrentTenant() {
		return tenantService.getCurrentTenant();
	}
}
