/*
 * Holds in-memory chat sessions keyed "tenant:user:random uuid". Each session keeps a Chat, its
 * model name and a last-access time. startChatBot builds a system instruction from the bot's text
 * and contexts and ensures the bot's cache through AIChatBotService. It then opens a Chat using
 * either the cache or the inline instruction and returns the key. getOrCreateChat resolves a key
 * inside the caller's prefix and reuses the session, or replaces it when missing or when the
 * configured model changed. Both methods first drop sessions idle for over an hour, and sessions
 * are lost with the process.
 */
package com.elvevik.plugins.ai;

import com.google.genai.Chat;
import com.google.genai.Client;
import com.google.genai.types.Content;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.Part;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.api.permissions.AuthenticatedService;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIChatSessionService extends AuthenticatedService {

    @Autowired
    private SystemSingletonObjectDatabase<AiConfiguration> configDatabase;

    @Autowired
    private AIService aiService;

    @Autowired
    private FileAttachmentService attachmentService;

    @Autowired
    private AIChatBotService botService;

    /**
     * Sessions whose last access is older than one hour are removed at the start of each public
     * call.
     */
    private static final Duration SESSION_IDLE_TIMEOUT = Duration.ofHours(1);

    /**
     * A concurrent map, so compute below runs atomically per key.
     */
    private final ConcurrentMap<String, ChatSession> sessions = new ConcurrentHashMap<>();

    private final Client client =  new Client();

    public String startChatBot(AIChatBot bot) throws IOException {
        evictIdleSessions();

        var uuid = UUID.randomUUID().toString();
        var modelName = configDatabase.getObject(AiConfiguration.class).getModelName();
        // Example: tenant "t1", user "u1" and uuid "x" give "t1:u1:x".
        var key = String.format("%s:%s:%s", getCurrentTenant().getUuid(), getCurrentUser().getUuid(), uuid);

        var config = GenerateContentConfig.builder();

        var parts = new ArrayList<Part>();
        // Instructions go first, then each context's data, all in one system-role Content.
        parts.add(Part.fromText(bot.getInstructions()));
        for(var ctx : bot.getContexts()) {
            parts.add(Part.fromText(ctx.getData()));
        }
        var instruction = Content.builder()
                .role("system")
                .parts(parts)
                .build();
        // May upload attachments and create a remote cache; the same bot is returned.
        bot = botService.getOrUpdateCache(bot, instruction);

        // With a cache, the instruction is not sent inline because the cache already holds it.
        if(StringUtils.isNotBlank(bot.getCacheName())) {
            config.cachedContent(bot.getCacheName());
        } else {
            config.systemInstruction(instruction);
        }
        // Temperature 0 makes replies as deterministic as the model allows, with topP 0.95 and at
        // most 8192 output tokens.
        config.temperature(0.0f)
                .topP(0.95f)
                .maxOutputTokens(8192);

        var chat = client.chats.create(modelName, config.build());

        sessions.put(key, new ChatSession(chat, modelName));
        return key;
    }

    public Chat getOrCreateChat(String sessionKey) {
        evictIdleSessions();
        var ownerPrefix = String.format("%s:%s:", getCurrentTenant().getUuid(), getCurrentUser().getUuid());
        // Example: "x" from user u1 becomes "t1:u1:x"; another user's full key gets this user's
        // prefix added, so it cannot match their session.
        var scopedKey = sessionKey.startsWith(ownerPrefix) ? sessionKey : ownerPrefix + sessionKey;
        ChatSession session = sessions.compute(scopedKey, (key, existing) -> {
            String modelName = configDatabase.getObject(AiConfiguration.class).getModelName();
            // A missing session or a changed model creates a plain Chat with default config, so
            // history, bot instructions and the cache are not carried over.
            if (existing == null || !java.util.Objects.equals(existing.modelName, modelName)) {
                var chat = client.chats.create(modelName, GenerateContentConfig.builder().build());
                return new ChatSession(chat, modelName);
            }
            existing.touch();
            return existing;
        });
        return session.chat;
    }

    private void evictIdleSessions() {
        var cutoff = Instant.now().minus(SESSION_IDLE_TIMEOUT);
        // removeIf on the values view removes the matching entries from the map itself.
        sessions.values().removeIf(s -> s.lastAccess.isBefore(cutoff));
    }

    private static class ChatSession {
        private final Chat chat;
        private final String modelName;
        /**
         * Volatile, because touch and eviction can run on different request threads.
         */
        private volatile Instant lastAccess;

        private ChatSession(Chat chat, String modelName) {
            this.chat = chat;
            this.modelName = modelName;
            this.lastAccess = Instant.now();
        }

        private void touch() {
            this.lastAccess = Instant.now();
        }
    }
}
