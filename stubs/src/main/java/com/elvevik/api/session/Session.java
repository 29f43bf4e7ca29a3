/*
 * Stand-in for the platform that loads these plug-ins: a signed-in session.
 */
package com.elvevik.api.session;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private final User user;
	private final Tenant tenant;
	private final Date created = new Date();
	private final java.util.Map<String, Object> attributes = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * The signed-in session of the request, if any.
	 */
	public static Optional<Session> getOr(HttpServletRequest request) {
		var http = request.getSession(false);
		return http != null && http.getAttribute(SessionUtils.SESSION) instanceof Session s ? Optional.of(s) : Optional.empty();
	}

	public Session(User user, Tenant tenant) {
		this.user = user;
		this.tenant = tenant;
	}

	/**
	 * The signed-in session of the current request, if any.
	 */
	public static Optional<Session> getOr() {
		return Optional.ofNullable(App.bean(SessionUtils.class).getCurrentSession());
	}

	public User getUser() {
		return user;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * What a job keeps on the session under the name of a class.
	 */
	public Object getAttribute(Class<?> key) {
		return attributes.get(key.getName());
	}

	public void setAttribute(Class<?> key, Object value) {
		attributes.put(key.getName(), value);
	}

	public void removeAttribute(Class<?> key) {
		attributes.remove(key.getName());
	}
}
