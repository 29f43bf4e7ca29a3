/*
 * Base for the per-provider tests. A subclass gives the provider bean, its model, its settings key
 * and a setting to save. Each test calls the provider directly against the server AIStandIns
 * starts for it. The expected texts assume that server answers "You said: " followed by the
 * prompt.
 */
package com.elvevik.plugins.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.ai.chat.AIChatBot;
import com.elvevik.plugins.ai.chat.ChatSessionCallback;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The jobs every AI provider does, through its stand-in: listing models, text, JSON to a schema, a
 * round of function calls, a chat; and its settings, saved through the objects API while their
 * page is locked by the licence check.
 */
@ProgramTest
abstract class ProviderTest {

	static final AIContext SYSTEM = AIContext.temporary("Answer briefly.", "text/plain");

	/**
	 * An object with a string city and an integer days, where only city is required. The prompt
	 * city=Oslo days=3 must come back as those two typed values.
	 */
	static final AISchema CITY = AISchema.builder().type(AISchemaType.OBJECT)
			.property("city", AISchema.builder().type(AISchemaType.STRING).build())
			.property("days", AISchema.builder().type(AISchemaType.INTEGER).build()).required("city").build();

	@RegisterExtension
	static AIStandIns standIns = new AIStandIns();

	@LocalServerPort
	int port;

	abstract AI provider();

	abstract String model();

	/**
	 * The resource key of the provider's settings.
	 */
	abstract String settings();

	/**
	 * A setting of the provider, as a JSON member.
	 */
	String setting() {
		// The setting saved by default, written as a JSON member so it can be wrapped in braces
		// and also searched for in the stored JSON.
		return "\"maxTokens\":4000";
	}

	@Test
	void listsTheModelsOfItsServer() {
		// Each server offers one model, so the list must be exactly one id: the provider id, a
		// slash and the model.
		assertEquals(List.of(provider().getProviderId() + "/" + model()),
				provider().getAvailableModels().stream().map(AIModel::getUuid).toList());
		assertTrue(provider().verifyConnection());
	}

	@Test
	void answersText() {
		assertEquals("You said: what is the time", provider().generateTextResponse(SYSTEM, List.of(AIContent.fromText("what is the time"))));
	}

	@Test
	void answersJsonToTheSchema() throws Exception {
		var json = new ObjectMapper().readTree(provider().generateJsonResponse(SYSTEM, CITY, List.of(AIContent.fromText("city=Oslo days=3"))));
		assertEquals("Oslo", json.get("city").asText());
		assertEquals(3, json.get("days").asInt());
	}

	@Test
	void runsAFunctionCallRound() throws Exception {
		var args = new ArrayList<Map<String, Object>>();
		// Registers a forecast function whose callback records its arguments and returns
		// sky=sunny. The test then expects the city from the prompt in the arguments and sunny in
		// the JSON answer.
		provider().addAutomaticFunction(AITool.of(AIFunction.builder().name("forecast").description("The weather of a city")
				.parameters(AISchema.builder().type(AISchemaType.OBJECT)
						.property("city", AISchema.builder().type(AISchemaType.STRING).build()).required("city").build())
				.build()), "forecast", a -> {
					args.add(a);
					return "sky=sunny";
				});
		try {
			var json = provider().generateFunctionResponse(SYSTEM, AISchema.builder().type(AISchemaType.OBJECT)
					.property("sky", AISchema.builder().type(AISchemaType.STRING).build()).required("sky").build(),
					List.of(AIContent.fromText("city=Bergen")));
			assertEquals(List.of(Map.of("city", "Bergen")), args);
			assertEquals("sunny", new ObjectMapper().readTree(json).get("sky").asText());
		} finally {
			// tearDown is in finally so it runs even when an assertion fails.
			provider().tearDown();
		}
	}

	@Test
	void holdsAChat() {
		var bot = AIChatBot.from("Be helpful.");
		bot.setName("Helper");
		var chat = provider().initChatSession(bot, "");
		var replies = new Replies();
		chat.sendMessage("first", replies);
		chat.sendMessage("second", replies);
		// The second reply carries "(message 2)", which shows the first turn was sent with it.
		assertEquals(List.of("You said: first", "You said: second (message 2)"), replies.messages);
		// The history ends with the model's turn, under the role model.
		var last = chat.getHistory().get(chat.getHistory().size() - 1);
		assertEquals("model", last.getRole());
		assertEquals("You said: second (message 2)", last.getText());
		assertEquals("Helper", chat.getBotName());
	}

	@Test
	void settingsAreSavedThroughTheObjectsApiWhileTheirPageIsLocked() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The settings page redirects while it is locked, but the objects API still saves and
		// returns the settings.
		assertEquals(302, browser.get("/app/ui/config/" + settings()).statusCode());
		assertEquals(200, browser.postJson("/app/api/objects/" + settings(), "{" + setting() + "}").statusCode());
		assertTrue(browser.get("/app/api/objects/" + settings()).body().contains(setting()));
	}

	/**
	 * Records only the reply texts; the other callbacks do nothing.
	 */
	static class Replies implements ChatSessionCallback {

		final List<String> messages = new ArrayList<>();

		@Override
		public void onOperationStart() {
		}

		@Override
		public void onMessage(String message) {
			messages.add(message);
		}

		@Override
		public void onThought(String thought) {
		}

		@Override
		public void onOperationComplete() {
		}

		@Override
		public void onError(Throwable error) {
		}

		@Override
		public void onAgentSwitch(String name, String reason) {
		}

		@Override
		public void onAuthorizationRequest(String uuid, String toolName, String message) {
		}
	}
}
