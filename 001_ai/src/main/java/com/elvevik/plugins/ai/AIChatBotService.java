/*
 * Service contract for chat bots that adds ensuring a bot has a live remote content cache.
 */
package com.elvevik.plugins.ai;

import com.google.genai.types.Content;
import com.elvevik.api.entity.AbstractUUIDObjectService;

import java.io.IOException;

public interface AIChatBotService extends AbstractUUIDObjectService<AIChatBot> {
    AIChatBot getOrUpdateCache(AIChatBot chatBot, Content systemInstructions) throws IOException;
}
