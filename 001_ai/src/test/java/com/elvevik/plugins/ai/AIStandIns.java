package com.elvevik.plugins.ai;

import com.elvevik.api.app.App;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.tenant.TenantService;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.test.context.junit.jupiter.SpringExtension;

import stubs.anthropic.AnthropicStandIn;
import stubs.gemini.GeminiStandIn;
import stubs.openai.OpenAIStandIn;

/**
 * For a test class: the stand-ins of the Gemini, Anthropic, OpenAI and Ollama APIs on free ports,
 * each provider's settings pointed at its stand-in with a key of this run, and the AI service's
 * providers found afresh; afterwards the settings point nowhere again.
 */
public class AIStandIns implements BeforeAllCallback, AfterAllCallback {

	public static final String GEMINI_MODEL = "gemini-2.5-flash", CLAUDE_MODEL = "claude-sonnet-4-5",
			OPENAI_MODEL = "gpt-4o-mini", OLLAMA_MODEL = "llama3.2";

	private static final List<String> SETTINGS = List.of("elvevik.ai.gemini.baseUrl", "elvevik.ai.anthropic.baseUrl",
			"elvevik.ai.openai.baseUrl");

	GeminiStandIn gemini;
	AnthropicStandIn anthropic;
	OpenAIStandIn openai, ollama;
	private List<String> before;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		SpringExtension.getApplicationContext(context);
		gemini = GeminiStandIn.start(0, GEMINI_MODEL);
		anthropic = AnthropicStandIn.start(0, CLAUDE_MODEL);
		openai = OpenAIStandIn.start(0, OPENAI_MODEL);
		ollama = OpenAIStandIn.start(0, OLLAMA_MODEL);
		before = SETTINGS.stream().map(System::getProperty).toList();
		System.setProperty(SETTINGS.get(0), gemini.getUrl());
		System.setProperty(SETTINGS.get(1), anthropic.getUrl());
		System.setProperty(SETTINGS.get(2), openai.getUrl());
		var key = "key-" + gemini.getPort();
		configure(GeminiConfiguration.class, c -> c.setApiKey(key));
		configure(AnthropicConfiguration.class, c -> c.setApiKey(key));
		configure(OpenAIConfiguration.class, c -> c.setApiKey(key));
		configure(OllamaConfiguration.class, c -> c.setBaseUrl("http://127.0.0.1:" + ollama.getPort()));
		reset();
	}

	@Override
	public void afterAll(ExtensionContext context) {
		for (int i = 0; i < SETTINGS.size(); i++) {
			System.setProperty(SETTINGS.get(i), before.get(i));
		}
		configure(OllamaConfiguration.class, c -> c.setBaseUrl(null));
		reset();
		gemini.stop();
		anthropic.stop();
		openai.stop();
		ollama.stop();
	}

	/**
	 * The AI service and Gemini look for providers and models afresh (after a search under way
	 * ends).
	 */
	static void reset() {
		var service = App.bean(AIServiceImpl.class);
		synchronized (service) {
			service.aiCache.clear();
		}
		App.bean(CacheService.class).getCacheOrCreate("gemini-model-cache", String.class, List.class).clear();
	}

	@SuppressWarnings("unchecked")
	static <T> void configure(Class<T> type, Consumer<T> change) {
		App.bean(TenantService.class).asSystem(() -> {
			var db = (SingletonObjectDatabase<T>) App.bean(SingletonObjectDatabase.class);
			var config = db.getObject(type);
			change.accept(config);
			db.saveObject(config);
			return null;
		});
	}
}
