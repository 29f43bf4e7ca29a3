/*
 * Stand-in for the platform that loads these plug-ins: a sign-in in progress, kept in the visitor's
 * HTTP session until the session starts. The policy's authenticators still to pass are run in
 * turn; once they are all passed, the required authentication is complete and the pending
 * post-authenticator pages are run in turn, the current one first.
 */
package com.elvevik.api.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;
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
	private final List<AuthenticationModule> authenticators = new ArrayList<>();
	private final List<Page> postAuthenticationPages = new ArrayList<>();
	private Class<? extends Page> currentPage;
	private boolean passwordEnabled;
	private boolean requiredAuthenticationComplete;
	private boolean inPostAuthentication;
	private int optionalCompleted;
	private Redirect finishRedirect;
	private Boolean decorateWindow;
	private String cancelURL;
	private boolean startAgain = true;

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

	/**
	 * The username the visitor gave, known or not.
	 */
	public String getAttemptedUsername() {
		return user == null ? null : user.getUsername();
	}

	public boolean hasUser() {
		return user != null;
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
	 * True once the optional authenticators the policy asks for are passed too.
	 */
	public boolean isOptionalComplete() {
		return authenticators.isEmpty();
	}

	/**
	 * How many of the policy's optional authenticators the user must pass, and has passed.
	 */
	public int getOptionalRequired() {
		return policy.getOptionalRequired();
	}

	public int getOptionalCompleted() {
		return optionalCompleted;
	}

	void optionalCompleted() {
		optionalCompleted++;
	}

	/**
	 * The authenticator to pass now, or null once none is left.
	 */
	public AuthenticationModule getCurrentAuthenticator() {
		return authenticators.isEmpty() ? null
				: App.bean(AuthenticationService.class).getAuthenticationModule(authenticators.get(0).getUuid());
	}

	/**
	 * The page a signed-in user lands on.
	 */
	public Page getHomePage() {
		var pages = App.bean(PageCache.class);
		return pages.getPage(pages.getHomeClass());
	}

	/**
	 * True while post-authenticator pages are pending.
	 */
	public boolean hasPostAuthentication() {
		return inPostAuthentication && !postAuthenticationPages.isEmpty();
	}

	public boolean inPostAuthentication() {
		return inPostAuthentication;
	}

	/**
	 * The authenticators still to pass, the current one first.
	 */
	List<AuthenticationModule> getAuthenticators() {
		return authenticators;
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

	Class<? extends Page> getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Class<? extends Page> currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * The redirect to the page of the current step: the current authenticator's page, else the
	 * current post-authenticator page, else (all done) the home page.
	 */
	public Redirect nextRedirectOrFinish(PageCache pageCache) {
		var service = App.bean(AuthenticationService.class);
		if (!authenticators.isEmpty()) {
			return new PageRedirect(service.getPage(authenticators.get(0)));
		}
		if (!postAuthenticationPages.isEmpty()) {
			return new PageRedirect(postAuthenticationPages.get(0));
		}
		return finishRedirect != null ? finishRedirect : new UriRedirect("/app/ui/");
	}

	/**
	 * Where the sign-in goes once finished (null: the home page).
	 */
	Redirect getFinishRedirect() {
		return finishRedirect;
	}

	void setFinishRedirect(Redirect finishRedirect) {
		this.finishRedirect = finishRedirect;
	}

	/**
	 * Whether the sign-in's pages show the branding around them.
	 */
	public Boolean getDecorateWindow() {
		return decorateWindow;
	}

	public void setDecorateWindow(Boolean decorateWindow) {
		this.decorateWindow = decorateWindow;
	}

	/**
	 * Where cancelling the sign-in goes.
	 */
	public String getCancelURL() {
		return cancelURL;
	}

	public void setCancelURL(String cancelURL) {
		this.cancelURL = cancelURL;
	}

	/**
	 * Whether the visitor may start the sign-in again from its first step.
	 */
	public boolean isStartAgain() {
		return startAgain;
	}

	public void disableStartAgain() {
		startAgain = false;
	}

	void startPostAuthentication(List<? extends Page> pages) {
		requiredAuthenticationComplete = true;
		inPostAuthentication = true;
		postAuthenticationPages.addAll(pages);
	}
}
