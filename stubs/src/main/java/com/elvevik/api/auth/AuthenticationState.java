/*
 * Stand-in for the platform that loads these plug-ins: a sign-in in progress, kept in the visitor's
 * HTTP session until the session starts. Once the required authentication is complete, the pending
 * post-authenticator pages are run in turn, the current one first.
 */
package com.elvevik.api.auth;

import com.elvevik.api.ui.Page;
import com.elvevik.api.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthenticationState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final AuthenticationPolicy policy;
	private final User user;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private final List<Page> postAuthenticationPages = new ArrayList<>();
	private boolean passwordEnabled;
	private boolean requiredAuthenticationComplete;
	private boolean inPostAuthentication;

	AuthenticationState(AuthenticationPolicy policy, User user) {
		this.policy = policy;
		this.user = user;
	}

	public AuthenticationPolicy getPolicy() {
		return policy;
	}

	/**
	 * The user authenticating, or null before one is known.
	 */
	public User getUser() {
		return user;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * True where the user's database holds passwords.
	 */
	public boolean isPasswordEnabled() {
		return passwordEnabled;
	}

	void setPasswordEnabled(boolean passwordEnabled) {
		this.passwordEnabled = passwordEnabled;
	}

	public boolean isRequiredAuthenticationComplete() {
		return requiredAuthenticationComplete;
	}

	/**
	 * The stand-in has no optional authenticators, so there are none left to do.
	 */
	public boolean isOptionalComplete() {
		return true;
	}

	public boolean inPostAuthentication() {
		return inPostAuthentication;
	}

	/**
	 * The post-authenticator pages still to run, the current one first.
	 */
	public List<Page> getPostAuthenticationPages() {
		return postAuthenticationPages;
	}

	/**
	 * Runs the page straight after the current one.
	 */
	public void insertNextPostAuthentication(Page page) {
		postAuthenticationPages.add(inPostAuthentication && !postAuthenticationPages.isEmpty() ? 1 : 0, page);
	}

	void startPostAuthentication(List<? extends Page> pages) {
		requiredAuthenticationComplete = true;
		inPostAuthentication = true;
		postAuthenticationPages.addAll(pages);
	}
}
