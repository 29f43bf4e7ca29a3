/*
 * Runs text chats through the Google GenAI client. initializeChatSession builds a system
 * instruction from one or more AIContext values, lets subclasses adjust the config, and stores the
 * resulting Chat on the session. processTurn and getHistoryJson then use that stored Chat, so
 * initialization must come first or getChat returns null.
 */
package com.elvevik.plugins.ai.chat;

import com.google.genai.Client;
import com.google.genai.types.Content;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.GenerateContentResponse;
import com.google.genai.types.Part;
import com.google.gson.Gson;
import com.elvevik.plugins.ai.AIContext;

import java.util.ArrayList;
import java.util.List;

public class AITextChatServiceImpl<T extends TextChatSession> implements AITextChatService<T> {

	Client client;
	
	public AITextChatServiceImpl() {
		client = new Client();
	}
	
	protected String processTurn(T session, String text) {
		List<Content> req = new ArrayList<>();
        // A turn is a single Content holding one text Part; res.text() returns the reply's text.
        req.add(Content.fromParts(Part.fromText(text)));
		GenerateContentResponse res = session.getChat().sendMessage(req);
		return res.text();
	}
	
	protected String getHistoryJson(T session) {
		Gson gson = new Gson();
		return gson.toJson(session.getChat().getHistory(true));
	}
	
	protected void initializeChatSession(T session, String modelName, AIContext context, AIContext... additionalContexts) {
		try {
			List<Part> systemContext = new ArrayList<>();
			// The primary context comes first, followed by the additional contexts in argument
			// order, as parts of one system instruction.
			systemContext.add(Part.fromText(context.getData()));
            for(var aiContext : additionalContexts)
            	systemContext.add(Part.fromText(aiContext.getData()));

			var systemInstruction = Content.fromParts(systemContext.toArray(new Part[0]));
			GenerateContentConfig.Builder builder = GenerateContentConfig.builder();
			builder.systemInstruction(systemInstruction);
			// Hook called after the system instruction is set, so subclass settings are added to
			// the same builder before build.
			configureChatSession(builder);
			session.setChat(client.chats.create(modelName, builder.build()));
		} catch (Throwable e) {
			e.printStackTrace();
            // Any failure, including Errors, becomes an IllegalStateException, and the session's
            // chat is left unset.
            throw new IllegalStateException(e.getMessage(), e);
		}
	}

	protected void configureChatSession(GenerateContentConfig.Builder builder) {
		
	}
}
