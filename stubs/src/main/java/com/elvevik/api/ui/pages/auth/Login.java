/*
 * Stand-in for the platform that loads these plug-ins: the sign-in page. A POST with username and
 * password is checked against the user databases in ascending weight (the built-in users first);
 * the first database that knows the username decides.
 */
package com.elvevik.api.ui.pages.auth;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.UriRedirect;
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
	private TenantService tenantService;

	@Override
	public String getUri() {
		return "login";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		if (!"POST".equals(request.getMethod())) {
			return;
		}
		var username = request.getParameter("username");
		var password = request.getParameter("password");
		if (StringUtils.isAnyBlank(username, password)) {
			request.setAttribute(ERROR, "Please enter your username and password.");
			return;
		}
		var user = authenticate(username, password.toCharArray());
		if (user.isEmpty()) {
			request.setAttribute(ERROR, "Bad username or password.");
			return;
		}
		sessionUtils.startSession(user.get(), tenantService.getCurrentTenant());
		throw new UriRedirect("/app/ui/");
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
