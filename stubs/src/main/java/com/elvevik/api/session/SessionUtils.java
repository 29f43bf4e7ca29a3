/*
 * Stand-in for the platform that loads these plug-ins: the session of the current request, kept in
 * its HTTP session, and the response headers pages ask for. Ending a session logs its length as
 * usage "sessionTimeMs" of the user.
 */
package com.elvevik.api.session;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SessionUtils {

	public static final String SESSION = "elvevikSession";

	public static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";

	@Value("${server.servlet.session.timeout:30m}")
	private Duration timeout;

	@Autowired
	private UsageService usageService;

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

	public User getCurrentUser(HttpServletRequest request) {
		var http = request.getSession(false);
		return http != null && http.getAttribute(SESSION) instanceof Session session ? session.getUser() : null;
	}

	/**
	 * Starts the user's session in the visitor's HTTP session, under a new id, keeping what the
	 * visitor's session holds (a stashed order, say).
	 */
	public Session startSession(User user, Tenant tenant) {
		var request = Request.get();
		if (request.getSession(false) != null) {
			request.changeSessionId();
		}
		var session = new Session(user, tenant);
		request.getSession(true).setAttribute(SESSION, session);
		return session;
	}

	public void endSession() {
		var session = getCurrentSession();
		if (session != null) {
			usageService.log(System.currentTimeMillis() - session.getCreated().getTime(), "sessionTimeMs",
					session.getUser().getUuid());
		}
		var http = Request.get().getSession(false);
		if (http != null) {
			http.invalidate();
		}
	}

	/**
	 * The idle time after which a session ends, in seconds (setting server.servlet.session.timeout).
	 */
	public int getTimeout() {
		return (int) timeout.toSeconds();
	}

	/**
	 * Lets the response's browser keep it for the given seconds.
	 */
	public void setCachable(HttpServletResponse response, int seconds) {
		response.setHeader("Cache-Control", "private, max-age=" + seconds);
	}

	/**
	 * Widens a Content-Security-Policy already set on the response: adds the source (a keyword such
	 * as unsafe-inline is quoted) to the directive. Without a policy nothing is restricted, so
	 * nothing is added.
	 */
	public void addContentSecurityPolicy(HttpServletResponse response, String directive, String source) {
		var policy = response == null ? null : response.getHeader(CONTENT_SECURITY_POLICY);
		if (policy == null) {
			return;
		}
		if (source.matches("self|none|unsafe-inline|unsafe-eval|unsafe-hashes|strict-dynamic|wasm-unsafe-eval")) {
			source = "'" + source + "'";
		}
		var directives = policy.split("\\s*;\\s*");
		var found = false;
		for (int i = 0; i < directives.length; i++) {
			if (directives[i].equals(directive) || directives[i].startsWith(directive + " ")) {
				directives[i] = directives[i] + " " + source;
				found = true;
			}
		}
		var widened = String.join("; ", directives);
		response.setHeader(CONTENT_SECURITY_POLICY, found ? widened : widened + "; " + directive + " " + source);
	}

	/**
	 * Puts the session's form token into the form (a hidden input "csrfToken"), made once per HTTP
	 * session, for the form of objects of that template.
	 */
	public void setupFormCSRFToken(jakarta.servlet.http.HttpServletRequest request,
			com.elvevik.api.template.ObjectTemplate template, org.jsoup.nodes.Element form) {
		var session = request.getSession();
		var token = (String) session.getAttribute("csrfToken");
		if (token == null) {
			token = java.util.UUID.randomUUID().toString();
			session.setAttribute("csrfToken", token);
		}
		form.appendElement("input").attr("type", "hidden").attr("name", "csrfToken").val(token)
				.attr("data-resourcekey", template.getResourceKey());
	}
}
