/*
 * Stand-in for the platform that loads these plug-ins: the page where a user sets a new password,
 * kept by the user's database. It serves the sign-in whose current post-authentication step it is
 * (the user just authenticated, so no current password is asked; the step then completes), else
 * the signed-in user (who gives the current password too), else sends the visitor to sign in.
 */
package com.elvevik.api.ui.pages.user;

import com.elvevik.api.app.App;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.events.EventService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.ChangePasswordEvent;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChangePassword extends HtmlPage {

	static final String ERROR = ChangePassword.class.getName() + ".error";
	static final String DONE = ChangePassword.class.getName() + ".done";
	static final String SIGNING_IN = ChangePassword.class.getName() + ".signingIn";

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private UserService userService;

	@Autowired
	private PageCache pageCache;

	@Override
	public String getUri() {
		return "change-password";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		var state = authenticationService.getCurrentState();
		var signingIn = state.inPostAuthentication() && !state.getPostAuthenticationPages().isEmpty()
				&& state.getPostAuthenticationPages().get(0) == this;
		User user = signingIn ? state.getUser() : sessionUtils.getCurrentUser();
		if (user == null) {
			throw new PageRedirect(pageCache.getPage(Login.class));
		}
		request.setAttribute(SIGNING_IN, signingIn);
		if (!"POST".equals(request.getMethod())) {
			return;
		}
		var error = changePassword(user, signingIn, request.getParameter("currentPassword"),
				request.getParameter("password"), request.getParameter("confirmPassword"));
		if (error != null) {
			request.setAttribute(ERROR, error);
			return;
		}
		if (signingIn) {
			throw authenticationService.completeAuthentication(state, Optional.of(this)).maybeAttachToSession(request,
					sessionUtils.getTimeout());
		}
		request.setAttribute(DONE, true);
	}

	/**
	 * Sets the password; gives the message saying why not, or null.
	 */
	private String changePassword(User user, boolean signingIn, String current, String password, String confirm) {
		var db = userService.getDatabase(user);
		try {
			if (!signingIn && (StringUtils.isEmpty(current) || !db.verifyPassword(user, current.toCharArray()))) {
				return "Your current password is not correct.";
			}
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		if (StringUtils.isBlank(password)) {
			return "Please enter your new password.";
		}
		if (!password.equals(confirm)) {
			return "The new passwords do not match.";
		}
		var event = new ChangePasswordEvent(user);
		db.setPassword(user, password.toCharArray(), false);
		App.bean(EventService.class).publishEvent(event);
		return null;
	}

	@Override
	protected void generateContent(Document document) {
		var request = Request.get();
		if (Boolean.TRUE.equals(request.getAttribute(SIGNING_IN))) {
			document.getElementById("currentPasswordRow").remove();
		}
		var error = (String) request.getAttribute(ERROR);
		if (error != null) {
			document.getElementById("changePasswordError").text(error).removeAttr("hidden");
		}
		if (request.getAttribute(DONE) != null) {
			document.getElementById("changePasswordDone").removeAttr("hidden");
		}
	}
}
