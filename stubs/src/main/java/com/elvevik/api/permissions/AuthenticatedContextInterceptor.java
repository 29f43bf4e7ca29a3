/*
 * Stand-in for the platform that loads these plug-ins: enforces @AuthenticatedContext on handlers.
 * A handler for a user runs as the signed-in user (a request without one is refused, 401); a handler
 * for the system runs as the system user.
 */
package com.elvevik.api.permissions;

import com.elvevik.api.session.SessionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Component
public class AuthenticatedContextInterceptor implements HandlerInterceptor, WebMvcConfigurer {

	@Autowired
	@Lazy
	private SessionUtils sessionUtils;

	@Autowired
	@Lazy
	private PermissionService permissionService;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(this);
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		var context = handler instanceof HandlerMethod method ? method.getMethodAnnotation(AuthenticatedContext.class) : null;
		if (context == null) {
			return true;
		}
		if (context.user()) {
			var user = sessionUtils.getCurrentUser(request);
			if (user == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
			permissionService.setupUserContext(user);
		} else if (context.system()) {
			permissionService.setupSystemContext();
		}
		return true;
	}
}
