/*
 * Fills the terminal page of a registered id. The terminal element gets the id as data-id for the
 * page's script, and the connection description is written into the connectionInfo element.
 */
package com.elvevik.plugins.term;

import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.RequestPage;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The browser terminal of a registered connection; its script carries the session over the
 * websocket /socket/term.
 */
@Extension
@Component
@RequestPage(path = "term/{id}")
public class TerminalPage extends AuthenticatedPage {

	private String id;

	@Autowired
	private TerminalConnectionService terminalService;

	@Override
	public String getUri() {
		return "term";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		var factory = terminalService.getConnection(id);
		// An unknown id ends the request with FileNotFoundException instead of a page with an
		// empty terminal.
		if (factory == null) {
			throw new FileNotFoundException("No terminal " + id);
		}
		document.getElementById("terminal").attr("data-id", id);
		document.getElementById("connectionInfo").text(factory.getConnectionInfo());
	}
}
