/*
 * Renders the page that closes the network wizard. It reads the wizard state of the current
 * request and, once that state is finished, writes the name of the wizard's NetworkMain object
 * into the networkName element.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.WizardService;

/**
 * Shown when the network wizard has finished: the network's name, with a link to the networks.
 */
@Extension
@RequestPage(path = "network-complete")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class NetworkComplete extends HtmlPage {

	@Autowired
	private WizardService wizardService;

	@Override
	public String getUri() {
		return "network-complete";
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		var state = wizardService.getWizard(NetworkWizard.RESOURCE_KEY).getState(Request.get());
		// An unfinished state raises UriRedirect back to the wizard, built from the state's own
		// resource key, so a wizard still in progress never shows a name. A template without
		// networkName is left as it is.
		if (!state.isFinished())
			throw new UriRedirect("/app/ui/wizards/" + state.getResourceKey());
		var name = document.getElementById("networkName");
		if (name != null)
			name.text(state.getObject(NetworkMain.class).getName());
	}
}
