/*
 * Tests how AIServiceImpl picks a provider: from the elvevik.ai.provider system property, from a
 * preferred model that overrides it for one request, and in chat sessions. It also checks the
 * model list across all providers and GeminiGenAI with an empty key. AIStandIns starts the
 * provider servers once for the class and points the settings at them. Each test clears the
 * property afterwards.
 */
package com.elvevik.plugins.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.ai.chat.AIChatBot;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The AI service's routing and the Gemini provider, answering through the stand-ins.
 */
@ProgramTest
class AIServiceTest {

	@RegisterExtension
	static AIStandIns standIns = new AIStandIns();

	@Autowired
	AIServiceImpl aiService;

	@Autowired
	GeminiGenAI gemini;

	static final AIContext SYSTEM = ProviderTest.SYSTEM;

	static final AISchema CITY = ProviderTest.CITY;

	@AfterEach
	void clearProvider() {
		System.clearProperty("elvevik.ai.provider");
	}

	@Test
	void answersTextAndJsonFromTheProviderOfTheSetting() throws Exception {
		System.setProperty("elvevik.ai.provider", GeminiGenAI.PROVIDER_ID);
		// The request counter is shared by every test of the class, so only a rise after this
		// point shows the call reached Gemini.
		var before = standIns.gemini.getRequests();

		assertEquals("You said: hello there", aiService.generateTextResponse(SYSTEM, List.of(AIContent.fromText("hello there"))));
		var json = new ObjectMapper().readTree(aiService.generateJsonResponse(SYSTEM, List.of(AIContent.fromText("city=Oslo days=3")), CITY));
		assertEquals("Oslo", json.get("city").asText());
		assertEquals(3, json.get("days").asInt());
		assertTrue(standIns.gemini.getRequests() > before);
	}

	@Test
	void threadsProviderComesBeforeTheSetting() {
		System.setProperty("elvevik.ai.provider", GeminiGenAI.PROVIDER_ID);
		var before = standIns.anthropic.getRequests();
		// The preferred model is given as provider id, a slash and the model name, the same form
		// as the model uuids listed below.
		aiService.setPreferredModel("anthropic/" + AIStandIns.CLAUDE_MODEL);
		assertEquals("You said: hi", aiService.generateTextResponse(SYSTEM, List.of(AIContent.fromText("hi"))));
		assertTrue(standIns.anthropic.getRequests() > before);
		// The choice holds for one request only.
		assertEquals(AIStandIns.GEMINI_MODEL, aiService.getDefaultModelName());
	}

	@Test
	void listsTheModelsOfEveryProvider() {
		// Only CHAT models are asked for, and containsAll allows other ids beside the four
		// expected ones.
		var ids = aiService.getAllModels(Set.of(AICapability.CHAT)).stream().map(AIModel::getUuid).toList();
		assertTrue(ids.containsAll(List.of("gemini/" + AIStandIns.GEMINI_MODEL, "anthropic/" + AIStandIns.CLAUDE_MODEL,
				"openai/" + AIStandIns.OPENAI_MODEL, "ollama/" + AIStandIns.OLLAMA_MODEL)), ids.toString());
	}

	@Test
	void startsAChatWithTheChosenProvider() {
		aiService.setPreferredModel("openai/" + AIStandIns.OPENAI_MODEL);
		var chat = aiService.initiateChatSession(AIChatBot.from("Be helpful."), "");
		var replies = new ProviderTest.Replies();
		chat.sendMessage("first", replies);
		assertEquals(List.of("You said: first"), replies.messages);
		assertEquals(AIStandIns.OPENAI_MODEL, chat.getModelName());
	}

	@Test
	void wrongKeyLeavesGeminiWithoutModels() {
		// With an empty key, reset clears both caches so Gemini looks for models again and finds
		// none, and getDefaultModel then throws.
		AIStandIns.configure(GeminiConfiguration.class, c -> c.setApiKey(""));
		try {
			AIStandIns.reset();
			assertTrue(gemini.getAvailableModels().isEmpty());
			var e = assertThrows(IllegalStateException.class, () -> gemini.getDefaultModel());
			assertEquals("No models available for provider: gemini", e.getMessage());
		} finally {
			// The key is set back to the value AIStandIns gave, key- and the Gemini server's port,
			// and the caches are reset again so later tests find models.
			AIStandIns.configure(GeminiConfiguration.class, c -> c.setApiKey("key-" + standIns.gemini.getPort()));
			AIStandIns.reset();
		}
	}
}
