/*
 * Stand-in for the platform that loads these plug-ins: makes each request and its response known
 * to Request for the thread that serves it, and makes the tenant of its session (if any) the
 * thread's current tenant. A user context a handler set up ends with the request.
 */
package com.elvevik.api.servlet;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.TenantService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class RequestFilter extends OncePerRequestFilter {

	@Autowired
	private TenantService tenantService;

	@Autowired
	private PermissionService permissionService;

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
			throws ServletException, IOException {
		Request.request.set(req);
		Request.response.set(res);
		var http = req.getSession(false);
		if (http != null && http.getAttribute(SessionUtils.SESSION) instanceof Session session) {
			tenantService.setCurrentTenant(session.getTenant());
		}
		try {
			chain.doFilter(req, res);
		} finally {
			tenantService.clearCurrentTenant();
			permissionService.clearUserContext();
			Request.request.remove();
			Request.response.remove();
		}
	}
}
