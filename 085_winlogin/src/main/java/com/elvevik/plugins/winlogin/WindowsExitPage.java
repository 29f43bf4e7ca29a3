package com.elvevik.plugins.winlogin;

import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;

import org.pf4j.Extension;

/**
 * The page the Windows login-page extender sends the Credential Provider's browser to when a
 * self-service step is done; reaching it ends the step and returns to Windows.
 */
@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" } )
public class WindowsExitPage extends HtmlPage {

	@Override
	public String getUri() {
		return "windows-exit";
	}
}
