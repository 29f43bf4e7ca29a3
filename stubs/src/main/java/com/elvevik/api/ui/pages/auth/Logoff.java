/*
 * Stand-in for the platform that loads these plug-ins: signing out ends the session.
 */
package com.elvevik.api.ui.pages.auth;

import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageRedirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Logoff extends HtmlPage {

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private Login login;

	@Override
	public String getUri() {
		return "logoff";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		sessionUtils.endSession();
		throw new PageRedirect(login);
	}
}
