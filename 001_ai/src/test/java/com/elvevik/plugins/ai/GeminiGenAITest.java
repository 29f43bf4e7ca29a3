/*
 * Runs every ProviderTest test against GeminiGenAI and its model, saving a location setting
 * instead of the default maxTokens.
 */
package com.elvevik.plugins.ai;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Gemini provider's jobs, through its stand-in.
 */
class GeminiGenAITest extends ProviderTest {

	@Autowired
	GeminiGenAI provider;

	@Override
	AI provider() {
		return provider;
	}

	@Override
	String model() {
		return AIStandIns.GEMINI_MODEL;
	}

	@Override
	String settings() {
		return GeminiConfiguration.RESOURCE_KEY;
	}

	@Override
	String setting() {
		return "\"location\":\"europe-north1\"";
	}
}
