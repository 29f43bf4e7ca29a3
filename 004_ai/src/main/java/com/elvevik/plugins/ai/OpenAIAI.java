/*
 * Connects the host's AI abstraction to the OpenAI chat completions API through the official Java
 * client. Model discovery lists the account's models, drops families that are not chat models,
 * ranks and tags the rest, and caches the list for five minutes per API key. All three generate
 * methods go through process, which sends a system and user message, runs any requested tool calls
 * through registered handlers and repeats until a reply has no tool calls. Chat sessions keep
 * their own message list in an inner class. The client is built lazily and rebuilt when the stored
 * API key changes, and token usage from every response goes to the usage service.
 */
package com.elvevik.plugins.ai;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.stats.UsageService;
import com.elvevik.plugins.ai.chat.AIChatBot;
import com.elvevik.plugins.ai.chat.AIChatMessage;
import com.elvevik.plugins.ai.chat.ChatSession;
import com.elvevik.plugins.ai.chat.ChatSessionCallback;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.core.JsonValue;
import com.openai.models.FunctionDefinition;
import com.openai.models.FunctionParameters;
import com.openai.models.ResponseFormatJsonSchema;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam;
import com.openai.models.chat.completions.ChatCompletionContentPart;
import com.openai.models.chat.completions.ChatCompletionContentPartImage;
import com.openai.models.chat.completions.ChatCompletionContentPartText;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.chat.completions.ChatCompletionMessage;
import com.openai.models.chat.completions.ChatCompletionMessageParam;
import com.openai.models.chat.completions.ChatCompletionMessageToolCall;
import com.openai.models.chat.completions.ChatCompletionSystemMessageParam;
import com.openai.models.chat.completions.ChatCompletionTool;
import com.openai.models.chat.completions.ChatCompletionToolMessageParam;
import com.openai.models.chat.completions.ChatCompletionUserMessageParam;
import com.openai.models.models.Model;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Apart from the client, the model cache and the session map, instances hold no per-request state;
 * the volatile fields and synchronized blocks all lock on this instance.
 */
@Extension
public class OpenAIAI implements AI {

    /**
     * Counter names passed to UsageService.log by logUsage, one for each token figure in a
     * completion.
     */
    private static final String USAGE_AI_TOTAL_TOKENS  = "usage.ai.openai.totalTokens";
    private static final String USAGE_AI_INPUT_TOKENS  = "usage.ai.openai.inputTokens";
    private static final String USAGE_AI_OUTPUT_TOKENS = "usage.ai.openai.outputTokens";

    private static final Logger log = LoggerFactory.getLogger(OpenAIAI.class);
    /**
     * Used only by parseArgs to turn tool-call argument strings into maps; a configured Jackson
     * ObjectMapper can be shared across threads, so one static instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Read again on every request, so changes to the API key or token limit take effect on the
     * next call.
     */
    @Autowired
    private SingletonObjectDatabase<OpenAIConfiguration> configDatabase;

    @Autowired
    private UsageService usageService;

    private final ConcurrentMap<String, OpenAIChatSession> chatSessions = new ConcurrentHashMap<>();

    /**
     * Built lazily by client(); volatile so that the unlocked first check there sees a fully built
     * instance.
     */
    private volatile OpenAIClient client;

    /**
     * Key the current client was built with; client() compares it with the stored key to decide
     * whether to rebuild.
     */
    private volatile String lastApiKey;

    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long MODEL_CACHE_TTL_MS = 5L * 60L * 1000L;

    public static final String PROVIDER_ID = "openai";

    /**
     * The timestamp and key below record when and for which API key this list was filled, so a key
     * change invalidates it even inside the TTL.
     */
    private volatile List<AIModel> cachedModels;

    private volatile long cacheTimestamp;

    private volatile String cacheApiKey;

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    public List<AIModel> getAvailableModels() {
        // The key is read before the cache check so that a changed key forces rediscovery.
        String apiKey = configDatabase.getObject(OpenAIConfiguration.class).getApiKey();
        long now = System.currentTimeMillis();

        // Lock-free fast path: a hit needs a list, an age under the TTL and the same key. A list
        // filled at t=0 is reused at 299999 ms but not at 300000 ms.
        if (cachedModels != null
                && (now - cacheTimestamp) < MODEL_CACHE_TTL_MS
                && Objects.equals(apiKey, cacheApiKey)) {
            return cachedModels;
        }

        // Another thread may have refreshed the cache while this one waited for the lock, so the
        // test is repeated with a fresh time.
        synchronized (this) {
            now = System.currentTimeMillis();
            if (cachedModels != null
                    && (now - cacheTimestamp) < MODEL_CACHE_TTL_MS
                    && Objects.equals(apiKey, cacheApiKey)) {
                return cachedModels;
            }
            try {
                List<AIModel> discovered = new ArrayList<>();
                // autoPager follows every page of the model listing, not just the first.
                for (Model m : client().models().list().autoPager()) {
                    String modelId = m.id();
                    if (isSkippedOpenAiModel(modelId)) {
                        continue;
                    }
                    String lower = modelId.toLowerCase();
                    // Ranking checked in order: exact gpt-4o-mini 100, exact gpt-4o 95, ids
                    // starting o1- 90, ids containing gpt-4-turbo or gpt-4-0 80, all others 10.
                    // Only exact ids get the two top values, so gpt-4o-mini-audio lands at 10.
                    int priority = 10;
                    if (lower.equals("gpt-4o-mini")) {
                        priority = 100;
                    } else if (lower.equals("gpt-4o")) {
                        priority = 95;
                    } else if (lower.startsWith("o1-")) {
                        priority = 90;
                    } else if (lower.contains("gpt-4-turbo") || lower.contains("gpt-4-0")) {
                        priority = 80;
                    }
                    Set<AICapability> caps = inferOpenAiCapabilities(modelId);
                    discovered.add(AIModel.of(getProviderId(), modelId, modelId, priority, caps));
                }
                // Highest priority first; List.sort is stable, so models with equal priority keep
                // the order the API returned them in.
                discovered.sort(Comparator.comparingInt(AIModel::getPriority).reversed());
                cachedModels = Collections.unmodifiableList(discovered);
                cacheTimestamp = System.currentTimeMillis();
                cacheApiKey = apiKey;
                log.debug("OpenAI model discovery: {} models found", discovered.size());
            } catch (Exception e) {
                log.warn("OpenAI model discovery failed; returning cached list if available", e);
                if (cachedModels == null) {
                    cachedModels = Collections.emptyList();
                }
            }
            return cachedModels;
        }
    }

    /**
     * Case-insensitive substring test that drops whisper, tts (as -tts- or a leading tts-),
     * dall-e, embedding, babbage and davinci ids from discovery.
     */
    private static boolean isSkippedOpenAiModel(String id) {
        String l = id.toLowerCase();
        return l.contains("whisper")
                || l.contains("-tts-") || l.startsWith("tts-")
                || l.contains("dall-e")
                || l.contains("embedding")
                || l.contains("babbage") || l.contains("davinci");
    }

    /**
     * Capabilities by substring, first match wins: gpt-4o, gpt-4-turbo, gpt-4.5 or openai-4o give
     * text, chat, JSON and vision; any other gpt-4 id drops vision, so gpt-4-0613 gets three;
     * gpt-3.5 and ids starting o1, o3 or o4 give text and chat; everything else gets text only.
     */
    private static Set<AICapability> inferOpenAiCapabilities(String id) {
        String l = id.toLowerCase();
        if (l.contains("gpt-4o") || l.contains("gpt-4-turbo") || l.contains("gpt-4.5") || l.contains("openai-4o")) {
            return EnumSet.of(AICapability.TEXT, AICapability.CHAT, AICapability.JSON, AICapability.VISION);
        }
        if (l.contains("gpt-4")) {
            return EnumSet.of(AICapability.TEXT, AICapability.CHAT, AICapability.JSON);
        }
        if (l.contains("gpt-3.5")) {
            return EnumSet.of(AICapability.TEXT, AICapability.CHAT);
        }
        if (l.startsWith("o1") || l.startsWith("o3") || l.startsWith("o4")) {
            return EnumSet.of(AICapability.TEXT, AICapability.CHAT);
        }
        return EnumSet.of(AICapability.TEXT);
    }

    // ── AI interface ──────────────────────────────────────────────────────────

    @Override
    public String generateTextResponse(AIContext ctx, Collection<AIContent> content, AIContext... additionalContexts) {
        // Text responses pass no schema, so process sends no response format.
        return process(ctx, null, content, additionalContexts);
    }

    @Override
    public String generateJsonResponse(AIContext ctx, AISchema schema, Collection<AIContent> content, AIContext... additionalContexts) {
        // The JSON and function variants behave identically here: both hand the schema to process,
        // which sends it as a strict response format.
        return process(ctx, schema, content, additionalContexts);
    }

    @Override
    public String generateFunctionResponse(AIContext ctx, AISchema schema, Collection<AIContent> content, AIContext... additionalContexts) {
        return process(ctx, schema, content, additionalContexts);
    }

    /**
     * Builds a conversation from one system and one user message, then loops. Each round resends
     * the whole growing list with the same tools and format. When the model asks for tools, its
     * message and one result per call are appended. The loop ends at the first reply without tool
     * calls and returns that reply's content, or an empty string.
     */
    private String process(AIContext ctx, AISchema jsonSchema, Collection<AIContent> content, AIContext[] additionalContexts) {
        // Configuration is read once per call, so every round uses the same token limit.
        OpenAIConfiguration config = configDatabase.getObject(OpenAIConfiguration.class);
        String systemPrompt = buildSystemPrompt(ctx, additionalContexts);
        // The model is taken once from getCurrentModel and used for every round.
        String modelName = getCurrentModel().getModelId();

        // Tools come from automaticFunctions; when there are none, no tools field is sent at all.
        List<ChatCompletionTool> openaiTools = toOpenAITools(automaticFunctions.get());

        List<ChatCompletionMessageParam> messages = new ArrayList<>();
        messages.add(ChatCompletionMessageParam.ofSystem(
                ChatCompletionSystemMessageParam.builder().content(systemPrompt).build()));
        messages.add(toUserMessage(content));

        while (true) {
            ChatCompletionCreateParams.Builder builder = ChatCompletionCreateParams.builder()
                    .model(modelName)
                    .maxTokens((long) config.getMaxTokens())
                    .messages(messages);

            if (!openaiTools.isEmpty()) {
                builder.tools(openaiTools);
            }
            if (jsonSchema != null) {
                builder.responseFormat(buildResponseFormat(jsonSchema));
            }

            ChatCompletion response = client().chat().completions().create(builder.build());
            logUsage(response);

            // Only the first choice of the completion is used.
            ChatCompletionMessage message = response.choices().get(0).message();

            List<ChatCompletionMessageToolCall> toolCalls = message.toolCalls().orElse(List.of());
            if (toolCalls.isEmpty()) {
                return message.content().orElse("");
            }

            // The assistant message carrying the tool calls must come before the tool results,
            // because each tool message answers a call id listed in it.
            messages.add(ChatCompletionMessageParam.ofAssistant(message.toParam()));

            for (ChatCompletionMessageToolCall toolCall : toolCalls) {
                String fnName = toolCall.function().name();
                // Arguments arrive as a JSON string; parseArgs turns it into a map or throws.
                Map<String, Object> args = parseArgs(toolCall.function().arguments());

                // Handlers are looked up by function name in responseFunctions; an unknown name
                // aborts the whole request with an exception.
                Function<Map<String, Object>, Object> handler = responseFunctions.get().get(fnName);
                if (handler == null) {
                    throw new RuntimeException("No handler registered for function: " + fnName);
                }
                Object result = handler.apply(args);

                // A null handler result is sent as "ok", so every tool call still gets a reply
                // message.
                messages.add(ChatCompletionMessageParam.ofTool(
                        ChatCompletionToolMessageParam.builder()
                                .toolCallId(toolCall.id())
                                .content(Objects.toString(result, "ok"))
                                .build()));
            }
        }
    }

    // ── Chat session ──────────────────────────────────────────────────────────

    @Override
    public ChatSession initChatSession(AIChatBot bot, String history) {
        // The system prompt is the bot instructions (when not blank) followed by each context's
        // raw data after a blank line. Unlike buildSystemPrompt, contexts get no name or
        // identifier header. With blank instructions and at least one context, the prompt starts
        // with the two newlines.
        StringBuilder systemPrompt = new StringBuilder();

        if (StringUtils.isNotBlank(bot.getInstructions())) {
            systemPrompt.append(bot.getInstructions());
        }

        if (bot.getContexts() != null) {
            for (AIContext ctx : bot.getContexts()) {
                systemPrompt.append("\n\n").append(ctx.getData());
            }
        }

        // The model id is fixed when the session is created; later changes to the current model do
        // not reach this session.
        return new OpenAIChatSession(systemPrompt.toString(), history, getCurrentModel().getModelId(), bot.getName());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private List<ChatCompletionTool> toOpenAITools(List<AITool> aiTools) {
        if (aiTools == null || aiTools.isEmpty()) {
            return Collections.emptyList();
        }
        List<ChatCompletionTool> result = new ArrayList<>();
        for (AITool aiTool : aiTools) {
            for (AIFunction fn : aiTool.getFunctions()) {
                Map<String, Object> schemaMap = fn.getParameters() != null
                        ? toSchemaMap(fn.getParameters())
                        : Map.of("type", "object", "properties", Map.of());

                FunctionParameters.Builder paramsBuilder = new FunctionParameters.Builder()
                        .putAdditionalProperty("type", JsonValue.from("object"))
                        .putAdditionalProperty("properties", JsonValue.from(schemaMap.getOrDefault("properties", Map.of())));

                if (schemaMap.containsKey("required")) {
                    paramsBuilder.putAdditionalProperty("required", JsonValue.from(schemaMap.get("required")));
                }

                result.add(ChatCompletionTool.builder()
                        .function(FunctionDefinition.builder()
                                .name(fn.getName())
                                .description(fn.getDescription())
                                .parameters(paramsBuilder.build())
                                .build())
                        .build());
            }
        }
        return result;
    }

    /**
     * Wraps the schema as a strict JSON schema format named response. The top-level type is always
     * object whatever the AISchema type says. Properties and required are copied only when
     * present.
     */
    private ResponseFormatJsonSchema buildResponseFormat(AISchema schema) {
        Map<String, Object> schemaMap = toSchemaMap(schema);

        ResponseFormatJsonSchema.JsonSchema.Schema.Builder schemaBuilder =
                new ResponseFormatJsonSchema.JsonSchema.Schema.Builder()
                        .putAdditionalProperty("type", JsonValue.from("object"));

        if (schemaMap.containsKey("properties")) {
            schemaBuilder.putAdditionalProperty("properties", JsonValue.from(schemaMap.get("properties")));
        }
        if (schemaMap.containsKey("required")) {
            schemaBuilder.putAdditionalProperty("required", JsonValue.from(schemaMap.get("required")));
        }

        return ResponseFormatJsonSchema.builder()
                .jsonSchema(ResponseFormatJsonSchema.JsonSchema.builder()
                        .name("response")
                        .schema(schemaBuilder.build())
                        .strict(true)
                        .build())
                .build();
    }

    /**
     * Recursively mirrors an AISchema as a JSON Schema map: the enum type name in lower case
     * (STRING becomes string), description, properties converted the same way in insertion order,
     * required, and items. Empty properties or required lists are left out rather than written as
     * empty.
     */
    private Map<String, Object> toSchemaMap(AISchema schema) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (schema.getType() != null) {
            result.put("type", schema.getType().name().toLowerCase());
        }
        if (schema.getDescription() != null) {
            result.put("description", schema.getDescription());
        }
        if (schema.getProperties() != null && !schema.getProperties().isEmpty()) {
            Map<String, Object> props = new LinkedHashMap<>();
            for (Map.Entry<String, AISchema> entry : schema.getProperties().entrySet()) {
                props.put(entry.getKey(), toSchemaMap(entry.getValue()));
            }
            result.put("properties", props);
        }
        if (schema.getRequired() != null && !schema.getRequired().isEmpty()) {
            result.put("required", schema.getRequired());
        }
        if (schema.getItems() != null) {
            result.put("items", toSchemaMap(schema.getItems()));
        }
        return result;
    }

    /**
     * Merges the parts of all content items, in order, into a single user message. Text parts stay
     * text and binary parts go through toBinaryPart. Parts that are neither are dropped.
     */
    private ChatCompletionMessageParam toUserMessage(Collection<AIContent> items) {
        List<ChatCompletionContentPart> parts = new ArrayList<>();
        for (AIContent item : items) {
            for (AIContent.Part part : item.getParts()) {
                if (part.isText()) {
                    parts.add(ChatCompletionContentPart.ofText(
                            ChatCompletionContentPartText.builder().text(part.getText()).build()));
                } else if (part.isBinary()) {
                    parts.add(toBinaryPart(part));
                }
            }
        }

        // A lone text part is sent as plain string content; anything else, including zero parts,
        // is sent as an array of parts.
        if (parts.size() == 1 && parts.get(0).isText()) {
            return ChatCompletionMessageParam.ofUser(
                    ChatCompletionUserMessageParam.builder()
                            .content(parts.get(0).asText().text())
                            .build());
        }

        return ChatCompletionMessageParam.ofUser(
                ChatCompletionUserMessageParam.builder()
                        .contentOfArrayOfContentParts(parts)
                        .build());
    }

    /**
     * Binary data is base64-encoded into a data: URL. Only MIME types starting with image/ are
     * accepted; any other type, including null, throws.
     */
    private ChatCompletionContentPart toBinaryPart(AIContent.Part part) {
        String mimeType = part.getMimeType();
        String base64 = Base64.getEncoder().encodeToString(part.getBinaryData());
        if (mimeType != null && mimeType.startsWith("image/")) {
            return ChatCompletionContentPart.ofImageUrl(
                    ChatCompletionContentPartImage.builder()
                            .imageUrl(ChatCompletionContentPartImage.ImageUrl.builder()
                                    .url("data:" + mimeType + ";base64," + base64)
                                    .build())
                            .build());
        }
        throw new IllegalArgumentException("Unsupported binary MIME type for OpenAI provider: " + mimeType
                + ". Supported types: image/jpeg, image/png, image/gif, image/webp.");
    }

    /**
     * The key is compared both outside and inside the lock, so a key change rebuilds the client
     * only once even when several threads see it. A null or blank key is passed to the builder as
     * an empty string.
     */
    private OpenAIClient client() {
        String apiKey = configDatabase.getObject(OpenAIConfiguration.class).getApiKey();
        if (client == null || !Objects.equals(apiKey, lastApiKey)) {
            synchronized (this) {
                if (client == null || !Objects.equals(apiKey, lastApiKey)) {
                    var builder = OpenAIOkHttpClient.builder()
                            .apiKey(StringUtils.defaultIfBlank(apiKey, ""));
                    // Setting elvevik.ai.openai.baseUrl points the client at another address of the API.
                    java.util.Optional.ofNullable(System.getProperty("elvevik.ai.openai.baseUrl")).ifPresent(builder::baseUrl);
                    client = builder.build();
                    lastApiKey = apiKey;
                }
            }
        }
        return client;
    }

    private String buildSystemPrompt(AIContext ctx, AIContext[] additionalContexts) {
        // Starts with the primary context's data, then appends each additional context after a
        // blank line, formatted by wrapContext.
        StringBuilder sb = new StringBuilder(ctx.getData());
        for (AIContext additional : additionalContexts) {
            sb.append("\n\n").append(wrapContext(additional));
        }
        return sb.toString();
    }

    /**
     * Temporary contexts contribute their data alone. Others get a header: name Notes, uuid u1 and
     * data x give "Document Name: Notes", "Document Identifier: u1", a blank line, then x.
     */
    private String wrapContext(AIContext ctx) {
        if (ctx.temporary) {
            return ctx.getData();
        }
        return "Document Name: " + ctx.getName()
                + "\nDocument Identifier: " + ctx.getUuid()
                + "\n\n" + ctx.getData();
    }

    /**
     * Any parse failure, including JSON that is not an object, becomes a RuntimeException that
     * carries the raw argument text.
     */
    private Map<String, Object> parseArgs(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse function arguments as JSON: " + json, e);
        }
    }

    /**
     * Responses without a usage block log nothing. The three counts are narrowed to int for the
     * usage service.
     */
    private void logUsage(ChatCompletion response) {
        response.usage().ifPresent(usage -> {
            long input  = usage.promptTokens();
            long output = usage.completionTokens();
            long total  = usage.totalTokens();
            usageService.log((int) total,  USAGE_AI_TOTAL_TOKENS);
            usageService.log((int) input,  USAGE_AI_INPUT_TOKENS);
            usageService.log((int) output, USAGE_AI_OUTPUT_TOKENS);
        });
    }

    // ── Chat session implementation ───────────────────────────────────────────

    private class OpenAIChatSession extends ChatSession {

        /**
         * Fixed at construction; sendMessage puts it back at index 0 of history whenever it is
         * missing there.
         */
        final String systemPrompt;
        /**
         * The full message list, resent on every turn; each successful turn adds one user and one
         * assistant message.
         */
        final List<ChatCompletionMessageParam> history = new ArrayList<>();

        /**
         * Restores history from the JSON list. Role "model" becomes an assistant message, role
         * "unknown" is skipped and every other role becomes a user message, matching what
         * getHistory writes back.
         */
        OpenAIChatSession(String systemPrompt, String history, String modelName, String botName) {
            super(modelName, botName);
            this.systemPrompt = systemPrompt;

            // For a null or empty string Gson returns null, which is replaced by an empty list.
            List<AIChatMessage> frameworkHistory = Objects.requireNonNullElse(new Gson().fromJson(history,
                    new TypeToken<List<AIChatMessage>>() {}.getType()), List.of());

            this.history.addAll(frameworkHistory.stream()
                    .filter(m -> !"unknown".equals(m.getRole()))
                    .map(m -> {
                if ("model".equals(m.getRole())) {
                    return ChatCompletionMessageParam.ofAssistant(
                            ChatCompletionAssistantMessageParam.builder()
                                    .content(m.getText())
                                    .build());
                }
                return ChatCompletionMessageParam.ofUser(
                        ChatCompletionUserMessageParam.builder()
                                .content(m.getText())
                                .build());
            }).collect(Collectors.toList()));
        }

        @Override
        public void sendMessage(String prompt, ChatSessionCallback callback, AIContent... additionalContent) {
            // The start and complete callbacks bracket every send. Because of finally, completion
            // is reported even when the request throws, but onMessage is skipped in that case.
            callback.onOperationStart();
            try {
                OpenAIConfiguration config = configDatabase.getObject(OpenAIConfiguration.class);

                // The system prompt is kept as the first entry and inserted whenever it is missing
                // there, including after history was restored.
                if ((history.isEmpty() || !history.get(0).system().isPresent()) && StringUtils.isNotBlank(systemPrompt)) {
                    history.add(0, ChatCompletionMessageParam.ofSystem(
                            ChatCompletionSystemMessageParam.builder().content(systemPrompt).build()));
                }

                // The prompt comes first, followed by any extra content, so a text-only prompt
                // goes out as a plain string.
                var items = new ArrayList<AIContent>(List.of(AIContent.fromText(prompt)));
                Collections.addAll(items, additionalContent);
                // The user message is added before the request; if the request throws, it stays in
                // history with no reply after it.
                history.add(toUserMessage(items));

                // Unlike process, no tools and no response format are sent, and a single request
                // is made per turn.
                ChatCompletionCreateParams params = ChatCompletionCreateParams.builder()
                        .model(getModelName())
                        .maxTokens((long) config.getMaxTokens())
                        .messages(history)
                        .build();

                ChatCompletion response = client().chat().completions().create(params);
                logUsage(response);

                ChatCompletionMessage message = response.choices().get(0).message();
                // Missing content becomes an empty string, which is still stored in history and
                // passed to the callback.
                String text = message.content().orElse("");

                history.add(ChatCompletionMessageParam.ofAssistant(
                        ChatCompletionAssistantMessageParam.builder().content(text).build()));

                callback.onMessage(text);
            } finally {
                callback.onOperationComplete();
            }
        }

        @Override
        public List<AIChatMessage> getHistory() {
            return history.stream().map(m -> {
                if (m.assistant().isPresent()) {
                    ChatCompletionAssistantMessageParam assistantMsg = m.assistant().get();
                    String text = assistantMsg.content().get().asText();
                    if (text == null) {
                        text = "";
                    }
                    return AIChatMessage.of("model", text);
                } else if (m.user().isPresent()) {
                    ChatCompletionUserMessageParam userMsg = m.user().get();
                    String text = "";
                    if (userMsg.content().isText()) {
                        text = userMsg.content().asText();
                    } else if (userMsg.content().isArrayOfContentParts()) {
                        text = userMsg.content().asArrayOfContentParts().stream()
                                .filter(p -> p.isText())
                                .flatMap(p -> p.text().stream())
                                .map(t -> t.text())
                                .collect(Collectors.joining("\n"));
                    }
                    return AIChatMessage.of("user", text);
                }
                return AIChatMessage.of("unknown", "");
            }).collect(Collectors.toList());
        }
    }
}
