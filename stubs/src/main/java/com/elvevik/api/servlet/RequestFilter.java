/*
 * Stand-in for the platform that loads these plug-ins: makes each request and its response known
 * to Request for the thread that serves it.
 */
package com.elvevik.api.servlet;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class RequestFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
			throws ServletException, IOException {
		Request.request.set(req);
		Request.response.set(res);
		try {
			chain.doFilter(req, res);
		} finally {
			Request.request.remove();
			Request.response.remove();
		}
	}
}
