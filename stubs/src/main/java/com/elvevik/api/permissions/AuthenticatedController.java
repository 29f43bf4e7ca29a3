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

	protected User getCurrentUser() {
		return permissionService.getCurrentUser();
	}

	/**
	 * Makes the signed-in user of the request (and its tenant) the thread's.
	 *
	 * @throws UnauthorizedException where no one is signed in
	 */
	protected void setupUserContext(HttpServletRequest request) {
		var session = sessionUtils.getCurrentSession();
		if (session == null) {
			throw new UnauthorizedException("Please sign in");
		}
		permissionService.setCurrentUser(session.getUser());
		tenantService.setCurrentTenant(session.getTenant());
	}

	protected void setupSystemContext() {
		permissionService.setCurrentUser(permissionService.getSystemUser());
		tenantService.setCurrentTenant(tenantService.getSystemTenant());
	}

	protected void clearUserContext() {
		permissionService.setCurrentUser(null);
		tenantService.clearCurrentTenant();
	}

	protected Tenant getCurrentTenant() {
		return tenantService.getCurrentTenant();
	}
}
