/*
 * Stand-in for the platform that loads these plug-ins: a controller method that returns nothing
 * (it reports through Feedback) answers with no body, not with a view named after its path.
 */
package com.elvevik.api.app;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class VoidHandlers implements WebMvcConfigurer {

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new HandlerInterceptor() {
			@Override
			public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
					ModelAndView modelAndView) {
				if (modelAndView != null && handler instanceof HandlerMethod method && method.isVoid()) {
					modelAndView.clear();
				}
			}
		}).addPathPatterns("/app/api/**");
	}
}
