/*
 * Chat page for the bot whose UUID is in the request path. startChat loads that bot, asks
 * AIService for a new chat session with an empty second argument, and registers the session in
 * AIChatRegistry so it can be found later by its session id. Rendering adds the session's model
 * name to the page when one is known.
 */
package com.elvevik.plugins.ai.chat;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.ai.AIService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Extension
@Component
@RequestPage(path = "ai-chat/{uuid}")
@PageDependencies(extensions = { 
		"bootstrap", 
		"jquery", 
		"fontawesome",
		"elvevik-utils" 
})
@PageProcessors(extensions = { "i18n" })
public class AIChatPage extends AbstractChatPage {

	private String uuid;

	@Autowired
	private TenantAwareObjectDatabase<AIChatBot> botDatabase;

	@Autowired
	private AIService aiService;

	@Override
	public String getUri() {
		return "ai-chat";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		super.generateAuthenticatedContent(document);
		// The session field is inherited, and the model name is written only when the session
		// reports one.
		String modelName = session.getModelName();
		if (modelName != null) {
			document.selectFirst("body").attr("data-model", modelName);
			// The #model-name element is optional in the page template, so it is checked before
			// its text is set.
			if (document.selectFirst("#model-name") != null) {
				document.selectFirst("#model-name").text(modelName);
			}
		}

	}

	@Override
	protected ChatSession startChat(HttpServletRequest request) {
		AIChatBot bot = botDatabase.get(uuid, AIChatBot.class);
		ChatSession session = aiService.initiateChatSession(bot, "");
		AIChatRegistry.registerChatSession(session);
		return session;
	}
}
