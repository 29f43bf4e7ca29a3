/*
 * Serves the administrator-only modal page at system-update, built with the listed page dependency
 * extensions and the i18n processor. beforeProcess checks access before the base class handles the
 * request.
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.Session;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Extension
@ModalPage
@RequestPage(path="system-update")
@PageDependencies(
		extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" }
	)
@PageProcessors(
		extensions = { "i18n" } )
@Component
public class Update extends HtmlPage {

	@Autowired
	private PermissionService permissionService; 
	
    @Override
    protected void beforeProcess(String path, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
        // A missing session fails with IllegalStateException before the administrator check, so
        // the permission lookup always receives a user.
        var session = Session.getOr(request).orElseThrow(() -> new IllegalStateException("Not authenticated."));
        if(!permissionService.isAdministrator(session.getUser())) {
        	throw new IllegalStateException("Not administrator");
        }
    	// The base processing runs only after both the session check and the administrator check
    	// pass.
    	super.beforeProcess(path, request, response);
    }
    
	@Override
	protected void generateContent(Document document) throws IOException {
	}

	@Override
	public String getUri() {
		return "system-update";
	}
}
