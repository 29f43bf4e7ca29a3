package com.elvevik.api.auth;

import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.pages.user.ChangePassword;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A post-authenticator page of the tests, for the users named in REQUIRED: shows a notice, and a
 * POST ends its step, first queueing the change of password where asked (as a breach check does).
 */
@Component
public class NoticePage extends HtmlPage implements PostAuthenticatorPage {

	static final Set<String> REQUIRED = ConcurrentHashMap.newKeySet();

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private PageCache pageCache;

	@Override
	public String getUri() {
		return "test-notice";
	}

	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		return policy.isLoginPolicy() && REQUIRED.contains(user.getUsername());
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		if (!"POST".equals(request.getMethod())) {
			return;
		}
		var state = authenticationService.getCurrentState();
		if (request.getParameter("changePassword") != null) {
			state.insertNextPostAuthentication(pageCache.getPage(ChangePassword.class));
		}
		throw authenticationService.completeAuthentication(state, Optional.of(this)).maybeAttachToSession(request,
				sessionUtils.getTimeout());
	}

	@Override
	protected Document loadView() {
		return Jsoup.parse("<html><body><p id=\"notice\">Notice</p></body></html>");
	}
}
