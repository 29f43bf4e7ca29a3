/*
 * Stand-in for the platform that loads these plug-ins: the base of the pages a visitor passes while
 * signing in, each with the form it takes (an interface whose getters read the posted fields of
 * their names). A GET shows the page (doGenerateContent); a POST gives the form to doForm, and
 * where that passes, the page's step is done and the visitor goes on to the next step. A page
 * needs a sign-in in progress with a known user; unless isRedirectInSession is false, a signed-in
 * visitor is sent home instead.
 */
package com.elvevik.api.ui;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticationPage<T> extends HtmlPage {

	@Autowired
	protected AuthenticationService authenticationService;

	@Autowired
	protected SessionUtils sessionUtils;

	@Autowired
	protected UserService userService;

	@Autowired
	private PageCache pages;

	private final Class<T> formClass;

	protected AuthenticationPage(Class<T> formClass) {
		this.formClass = formClass;
	}

	public Class<T> getFormClass() {
		return formClass;
	}

	public String getBundle() {
		return "userInterface";
	}

	public String getIcon() {
		return "fa-key";
	}

	public String getIconGroup() {
		return "fa-solid";
	}

	public Integer getWeight() {
		return 0;
	}

	public abstract boolean canAuthenticate(AuthenticationState state);

	/**
	 * The signed-in user, else the user of the sign-in in progress.
	 */
	protected User getAuthenticatingUser() {
		return sessionUtils.getCurrentSession() != null ? sessionUtils.getCurrentUser()
				: authenticationService.getCurrentState().getUser();
	}

	public abstract String getAuthenticatorUUID();

	protected boolean isRedirectInSession() {
		return true;
	}

	protected void doGenerateContent(Document document) throws FileNotFoundException {
	}

	/**
	 * True where the form passes the page's step.
	 */
	protected abstract boolean doForm(Document document, AuthenticationState state, T form)
			throws AccessDeniedException, FileNotFoundException;

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {
		if (isRedirectInSession() && sessionUtils.getCurrentSession() != null) {
			throw new UriRedirect("/app/ui/");
		}
		var state = authenticationService.getCurrentState();
		if (state.getUser() == null) {
			throw new PageRedirect(pages.resolvePage(Login.class));
		}
		state.setCurrentPage(getClass());
	}

	/**
	 * A form that does not pass shows the page again, with the reason where the page gave none.
	 */
	@Override
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		var state = authenticationService.getCurrentState();
		var form = formClass.cast(Proxy.newProxyInstance(formClass.getClassLoader(), new Class<?>[] { formClass },
				(proxy, method, args) -> field(request, method.getName(), method.getReturnType())));
		if (doForm(document, state, form)) {
			throw authenticationService.completeAuthentication(state, Optional.of(this)).maybeAttachToSession(request,
					sessionUtils.getTimeout());
		}
		if (Feedback.waiting().isEmpty()) {
			Feedback.error("userInterface", "authenticationFailed.text");
		}
		throw new PageRedirect(this);
	}

	private static Object field(HttpServletRequest request, String getter, Class<?> type) {
		var name = StringUtils.uncapitalize(getter.replaceFirst("^(get|is)", ""));
		var value = request.getParameter(name);
		if (type == String[].class) {
			return request.getParameterValues(name);
		}
		if (type == boolean.class || type == Boolean.class) {
			return "true".equals(value) || "on".equals(value);
		}
		return value;
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		doGenerateContent(document);
	}
}
