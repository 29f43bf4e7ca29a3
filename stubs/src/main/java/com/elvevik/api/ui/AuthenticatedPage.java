/*
 * Stand-in for the platform that loads these plug-ins: a page for signed-in users only; a visitor
 * who is not signed in is sent to the login page.
 */
package com.elvevik.api.ui;

import com.elvevik.api.ui.wizards.WizardForms;

import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedPage extends HtmlPage {

	@Autowired
	protected SessionUtils sessionUtils;

	@Autowired
	protected PageCache pageCache;

	/**
	 * False for pages that visitors who are not signed in may see.
	 */
	protected boolean requiresSession() {
		return true;
	}

	/**
	 * Runs before the page's content is made.
	 */
	public void onCreate() throws FileNotFoundException {
	}

	protected User getCurrentUser() {
		return sessionUtils.getCurrentUser();
	}

	@Override
	public Document process(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (requiresSession() && sessionUtils.getCurrentSession() == null) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
		return super.process(uri, request, response);
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		onCreate();
		var objectForm = document.getElementById("objectRenderer");
		if (this instanceof ObjectPage page && objectForm != null) {
			var object = page.getObject();
			WizardForms.render(objectForm, object.getResourceKey(), object, object.getResourceKey());
		}
		generateAuthenticatedContent(document);
	}

	protected void generateAuthenticatedContent(Document document) throws IOException {
	}
}
