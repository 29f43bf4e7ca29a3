/*
 * Stand-in for the platform that loads these plug-ins: the sign-in page. A POST with username and
 * password is checked against the user databases in ascending weight (the built-in users first);
 * the first database that knows the username decides, and a listener of the password's
 * verification may refuse it with a message. The sign-in then runs the authenticators of the login
 * policy in force (or of the sign-in begun elsewhere) and its post-authenticator pages
 * (AuthenticationService) before the session starts; while a post-authenticator page is pending,
 * this page sends the visitor back to it. Under a policy that asks no password on this page (a
 * password reset begun elsewhere), the username alone starts the policy's authenticators, an
 * unknown one as a FakeUser.
 */
package com.elvevik.api.ui.pages.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.user.FakeUser;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Login extends HtmlPage {

	static final String ERROR = Login.class.getName() + ".error";

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private AuthenticationPolicyService policyService;

	@Autowired
	private UserService userService;

	@Override
	public String getUri() {
		return "login";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		if (!"POST".equals(request.getMethod())) {
			var state = authenticationService.getCurrentState();
			if (state.inPostAuthentication() && !state.getPostAuthenticationPages().isEmpty()) {
				throw new PageRedirect(state.getPostAuthenticationPages().get(0));
			}
			return;
		}
		var username = request.getParameter("username");
		var password = request.getParameter("password");
		var policy = policy();
		if (!policy.getPasswordOnFirstPage() && StringUtils.isNotBlank(username)) {
			User known;
			try {
				known = userService.getUser(username);
			} catch (ObjectNotFoundException e) {
				known = new FakeUser(username);
			}
			var state = authenticationService.createAuthenticationState(policy, known);
			throw authenticationService.completeAuthentication(state, Optional.empty()).maybeAttachToSession(request,
					sessionUtils.getTimeout());
		}
		if (StringUtils.isAnyBlank(username, password)) {
			request.setAttribute(ERROR, "Please enter your username and password.");
			return;
		}
		Optional<User> user;
		try {
			user = authenticate(username, password.toCharArray());
		} catch (RuntimeException e) {
			request.setAttribute(ERROR, StringUtils.defaultIfBlank(e.getMessage(), "Bad username or password."));
			return;
		}
		if (user.isEmpty()) {
			request.setAttribute(ERROR, "Bad username or password.");
			return;
		}
		var state = authenticationService.createAuthenticationState(policyFor(user.get(), policy, request), user.get());
		state.setAttribute("password", password);
		throw authenticationService.completeAuthentication(state, Optional.empty()).maybeAttachToSession(request,
				sessionUtils.getTimeout());
	}

	/**
	 * The policy of the sign-in in progress where it is not a login's (a password reset), else the
	 * login policy in force.
	 */
	private AuthenticationPolicy policy() {
		var current = authenticationService.getCurrentState().getPolicy();
		return current.isLoginPolicy() || current.isTemporary() ? policyService.getDefaultPolicy(LoginAuthenticationPolicy.class)
				: current;
	}

	/**
	 * Once the user is known: the login policy in force for the user (one of the user's roles may
	 * have its own), where the sign-in is a login's.
	 */
	private AuthenticationPolicy policyFor(User user, AuthenticationPolicy policy, HttpServletRequest request) {
		var assigned = policy instanceof LoginAuthenticationPolicy
				? policyService.getAssignedPolicy(user, request.getRemoteAddr(), LoginAuthenticationPolicy.class, new AuthenticationPolicy[0])
				: null;
		return assigned == null ? policy : assigned;
	}

	public Optional<User> authenticate(String username, char[] password) {
		var databases = App.beans(UserDatabase.class).stream().sorted(Comparator.comparing(UserDatabase::weight)).toList();
		for (var db : databases) {
			User user;
			try {
				user = db.findUser(username);
			} catch (ObjectNotFoundException e) {
				continue;
			}
			if (user.isEnabled() && db.verifyPassword(user, password)) {
				db.registerLogin(user);
				return Optional.of(user);
			}
			return Optional.empty();
		}
		return Optional.empty();
	}

	@Override
	protected void generateContent(Document document) {
		if (!policy().getPasswordOnFirstPage()) {
			document.selectFirst("#passwordLabel").remove();
		}
		var error = (String) com.elvevik.api.servlet.Request.get().getAttribute(ERROR);
		if (error != null) {
			document.selectFirst("#loginError").text(error).removeAttr("hidden");
		}
	}
}
