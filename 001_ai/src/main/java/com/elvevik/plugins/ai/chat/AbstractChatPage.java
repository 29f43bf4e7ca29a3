/*
 * Authenticated page that starts a ChatSession on each render and writes its id, model name and
 * bot name into the HTML. Subclasses decide only how the chat is started; the HTML, CSS and JS
 * resources are the shared AbstractChatPage ones.
 */
package com.elvevik.plugins.ai.chat;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticatedPage;

import jakarta.servlet.http.HttpServletRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;

public abstract class AbstractChatPage extends AuthenticatedPage {

	ChatSession session;
	
	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		session = startChat(Request.get());
		// Each render replaces the session field with a new chat, and the body's uuid attribute
		// carries that chat's id.
		document.selectFirst("body").attr("uuid", session.getSessionId());

		var modelName = session.getModelName();
		// Model and bot names are optional; the #model-name and #bot-name elements are filled only
		// when both the value and the element exist.
		if(modelName != null) {
			document.selectFirst("body").attr("data-model", modelName);
			if(document.selectFirst("#model-name") != null)
				document.selectFirst("#model-name").text(modelName);
		}
		var botName = session.getBotName();
		if(botName != null) {
			if(document.selectFirst("#bot-name") != null)
				document.selectFirst("#bot-name").text(botName);
		}
	}

	protected abstract ChatSession startChat(HttpServletRequest request) throws IOException;

	@Override
	public final Class<?> getResourceClass() {	
		// Final so that every subclass resolves AbstractChatPage.html, .css and .js rather than
		// files named after itself.
		return AbstractChatPage.class;
	}
	
	@Override
	public String getHtmlResource() {
		return String.format("%s.html", getResourceClass().getSimpleName());
	}

	@Override
	public String getCssResource() {
		return String.format("%s.css", getResourceClass().getSimpleName());
	}

	@Override
	public String getJsResource() {
		return String.format("%s.js", getResourceClass().getSimpleName());
	}
}
