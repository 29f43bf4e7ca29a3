/*
 * Stand-in for the platform that loads these plug-ins: the session of the current request, kept in
 * its HTTP session.
 */
package com.elvevik.api.session;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

import org.springframework.stereotype.Component;

@Component
public class SessionUtils {

	public static final String SESSION = "elvevikSession";

	public Session getCurrentSession() {
		if (!Request.isAvailable()) {
			return null;
		}
		var http = Request.get().getSession(false);
		return http == null ? null : (Session) http.getAttribute(SESSION);
	}

	public User getCurrentUser() {
		var session = getCurrentSession();
		return session == null ? null : session.getUser();
	}

	public Session startSession(User user, Tenant tenant) {
		var request = Request.get();
		var old = request.getSession(false);
		if (old != null) {
			old.invalidate();
		}
		var session = new Session(user, tenant);
		request.getSession(true).setAttribute(SESSION, session);
		return session;
	}

	public void endSession() {
		var http = Request.get().getSession(false);
		if (http != null) {
			http.invalidate();
		}
	}
}
