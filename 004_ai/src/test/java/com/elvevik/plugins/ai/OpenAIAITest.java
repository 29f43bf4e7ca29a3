/*
 * Runs the shared ProviderTest cases against the OpenAIAI bean, supplying the OpenAI model name
 * from AIStandIns and the OpenAI settings resource key.
 */
package com.elvevik.plugins.ai;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The OpenAI provider's jobs, through its stand-in.
 */
class OpenAIAITest extends ProviderTest {

	@Autowired
	OpenAIAI provider;

	@Override
	AI provider() {
		return provider;
	}

	@Override
	String model() {
		return AIStandIns.OPENAI_MODEL;
	}

	@Override
	String settings() {
		return OpenAIConfiguration.RESOURCE_KEY;
	}
}
