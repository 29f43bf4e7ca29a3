/*
 * Stand-in for the platform that loads these plug-ins: the request and response of the current
 * thread, set by RequestFilter.
 */
package com.elvevik.api.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class Request {

	static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
	static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

	public static HttpServletRequest get() {
		var r = request.get();
		if (r == null) {
			throw new IllegalStateException("No request on this thread");
		}
		return r;
	}

	public static HttpServletResponse response() {
		return response.get();
	}

	public static boolean isAvailable() {
		return request.get() != null;
	}

	/**
	 * The address of the current request's client, or null outside a request.
	 */
	public static String getRemoteAddress() {
		return isAvailable() ? get().getRemoteAddr() : null;
	}

	public static String getRemoteAddress(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * The host name the request was sent to, without the port.
	 */
	public static String getThisHostname(HttpServletRequest request) {
		return request.getServerName();
	}

	/**
	 * The host the request was sent to, with the port where the Host header names one.
	 */
	public static String getThisHost(HttpServletRequest request) {
		var host = request.getHeader("Host");
		return host == null ? request.getServerName() : host;
	}
}
