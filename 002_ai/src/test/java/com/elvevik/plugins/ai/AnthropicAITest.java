/*
 * Runs the shared ProviderTest cases against the AnthropicAI bean, supplying the Claude model name
 * from AIStandIns and the Anthropic settings resource key.
 */
package com.elvevik.plugins.ai;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Anthropic provider's jobs, through its stand-in.
 */
class AnthropicAITest extends ProviderTest {

	@Autowired
	AnthropicAI provider;

	@Override
	AI provider() {
		return provider;
	}

	@Override
	String model() {
		return AIStandIns.CLAUDE_MODEL;
	}

	@Override
	String settings() {
		return AnthropicConfiguration.RESOURCE_KEY;
	}
}
