/*
 * Stand-in for the platform that loads these plug-ins: makes each request and its response known
 * to Request for the thread that serves it, and makes the tenant of its session (if any) the
 * thread's current tenant. An API request without a session that carries a user's name and password
 * (HTTP Basic) is served in a session of that user for that request alone. A user context a handler
 * set up ends with the request.
 */
package com.elvevik.api.servlet;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.pages.auth.Login;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class RequestFilter extends OncePerRequestFilter {

	private static final String BASIC = RequestFilter.class.getName() + ".basic";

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
		} else {
			http = basicSession(req);
		}
		try {
			chain.doFilter(req, res);
		} finally {
			if (http != null && req.getAttribute(BASIC) != null) {
				http.invalidate();
			}
			tenantService.clearCurrentTenant();
			permissionService.clearUserContext();
			Request.request.remove();
			Request.response.remove();
		}
	}

	private HttpSession basicSession(HttpServletRequest req) {
		var header = req.getHeader("Authorization");
		if (header == null || !header.startsWith("Basic ") || !req.getRequestURI().startsWith("/app/api/")) {
			return null;
		}
		var credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		var user = App.bean(Login.class).authenticate(StringUtils.substringBefore(credentials, ":"),
				StringUtils.substringAfter(credentials, ":").toCharArray());
		if (user.isEmpty()) {
			return null;
		}
		var http = req.getSession(true);
		http.setAttribute(SessionUtils.SESSION, new Session(user.get(), tenantService.getCurrentTenant()));
		req.setAttribute(BASIC, Boolean.TRUE);
		return http;
	}
}
