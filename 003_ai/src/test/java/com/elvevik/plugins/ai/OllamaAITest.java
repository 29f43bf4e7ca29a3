/*
 * Runs the shared ProviderTest cases against the OllamaAI bean, supplying the Ollama model name
 * from AIStandIns and the Ollama settings resource key.
 */
package com.elvevik.plugins.ai;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Ollama provider's jobs, through its stand-in.
 */
class OllamaAITest extends ProviderTest {

	@Autowired
	OllamaAI provider;

	@Override
	AI provider() {
		return provider;
	}

	@Override
	String model() {
		return AIStandIns.OLLAMA_MODEL;
	}

	@Override
	String settings() {
		return OllamaConfiguration.RESOURCE_KEY;
	}
}
