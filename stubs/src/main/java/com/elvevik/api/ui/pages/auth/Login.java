/*
 * Stand-in for the platform that loads these plug-ins: the sign-in page. A POST with username and
 * password is checked against the user databases in ascending weight (the built-in users first);
 * the first database that knows the username decides, and a listener of the password's
 * verification may refuse it with a message. The sign-in then runs its post-authenticator pages
 * (AuthenticationService) before the session starts; while one is pending, this page sends the
 * visitor back to it.
 */
package com.elvevik.api.ui.pages.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;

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
		var state = authenticationService.createAuthenticationState(new LoginAuthenticationPolicy(), user.get());
		state.setAttribute("password", password);
		throw authenticationService.completeAuthentication(state, Optional.empty()).maybeAttachToSession(request,
				sessionUtils.getTimeout());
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
		var error = (String) com.elvevik.api.servlet.Request.get().getAttribute(ERROR);
		if (error != null) {
			document.selectFirst("#loginError").text(error).removeAttr("hidden");
		}
	}
}
