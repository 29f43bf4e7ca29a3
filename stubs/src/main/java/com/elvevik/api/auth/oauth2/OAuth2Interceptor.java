/*
 * Stand-in for the platform that loads these plug-ins: enforces @OAuth2Requirement on handlers. The
 * request must carry an unexpired access token holding the scope (and, where the handler or the
 * token's binding asks, a DPoP proof of the token's key); the handler then runs in the token's
 * tenant, as its owner where asked.
 */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.tenant.TenantService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Component
public class OAuth2Interceptor implements HandlerInterceptor, WebMvcConfigurer {

	@Autowired
	@Lazy
	private OAuth2TokenService tokenService;

	@Autowired
	@Lazy
	private PermissionService permissionService;

	@Autowired
	@Lazy
	private TenantService tenantService;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(this);
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		var requirement = handler instanceof HandlerMethod method ? method.getMethodAnnotation(OAuth2Requirement.class) : null;
		if (requirement == null) {
			return true;
		}
		var authorization = request.getHeader("Authorization");
		if (StringUtils.isBlank(authorization) && !requirement.required()) {
			return true;
		}
		try {
			var token = tokenService.getToken(authorization);
			if (!token.getScopes().contains(requirement.value())) {
				response.setHeader("WWW-Authenticate", "Bearer error=\"insufficient_scope\", scope=\"" + requirement.value() + "\"");
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return false;
			}
			if (requirement.dpopRequired() || token.getJkt() != null) {
				var jkt = tokenService.verifyProof(request.getHeader("DPoP"), request.getMethod(),
						request.getRequestURL().toString(), token.getValue());
				if (!jkt.equals(token.getJkt())) {
					throw new UnauthorizedException("The access token is not bound to the DPoP proof's key");
				}
			}
			tenantService.setCurrentTenant(token.getTenant());
			if (requirement.asUser()) {
				permissionService.setupUserContext(token.getOwner());
			}
			return true;
		} catch (UnauthorizedException e) {
			response.setHeader("WWW-Authenticate", (requirement.dpopRequired() ? "DPoP" : "Bearer") + " error=\"invalid_token\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			return false;
		}
	}
}
