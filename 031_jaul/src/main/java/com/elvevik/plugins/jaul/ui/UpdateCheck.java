/*
 * An admin-only modal page that runs a fresh update check each time it is rendered and fills its
 * template from the result. beforeProcess refuses requests that have no session or come from
 * non-administrators, before the base page processing runs. generateContent then removes the
 * template blocks that do not apply and writes in the versions and the error text.
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.Session;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.plugins.jaul.JaulService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks for updates again (the failed-check alert's action) and shows what the check found: the
 * newer version, none, or why the check failed. Administrators only, as the Update page.
 */
@Extension
@ModalPage
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
@Component
public class UpdateCheck extends HtmlPage {

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private JaulService jaulService;

	@Override
	protected void beforeProcess(String path, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		// Both refusals throw IllegalStateException, and super.beforeProcess is reached only after
		// both checks pass.
		var session = Session.getOr(request).orElseThrow(() -> new IllegalStateException("Not authenticated."));
		if(!permissionService.isAdministrator(session.getUser())) {
			throw new IllegalStateException("Not administrator");
		}
		super.beforeProcess(path, request, response);
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		// check() returns the newer version if there is one. With a version, the no-update block
		// is removed and the version is written; without one, the update block is removed.
		// getError is read after that check, and the failed block is removed when it reports no
		// error.
		jaulService.check().ifPresentOrElse(v -> {
			document.getElementById("noUpdateAvailable").remove();
			document.getElementById("availableVersion").text(v);
		}, () -> document.getElementById("updateAvailable").remove());
		jaulService.getError().ifPresentOrElse(err -> document.getElementById("error").text(err),
				() -> document.getElementById("checkFailed").remove());
		document.getElementById("installedVersion").text(jaulService.getVersion());
	}

	@Override
	public String getUri() {
		// A relative name; UpdatesTest reaches this page at /app/ui/update-check.
		return "update-check";
	}
}
