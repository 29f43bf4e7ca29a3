/*
 * Provides the Anthropic Messages API as an AI provider. It lists models, answers single prompts
 * (plain text, schema-shaped JSON, or with function calling) and runs multi-turn chat sessions.
 * Every request goes through client(), which builds the SDK client lazily and rebuilds it when the
 * configured API key changes. Every response goes through logUsage(), which records token counts.
 * process() resends the growing conversation, running requested functions through
 * responseFunctions, until the model replies with text or fills the json_output tool.
 * Configuration is read from configDatabase on each call, and model listings are cached per API
 * key for five minutes.
 */
package com.elvevik.plugins.ai;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.core.JsonValue;
import com.anthropic.models.messages.Base64ImageSource;
import com.anthropic.models.messages.ContentBlock;
import com.anthropic.models.messages.ContentBlockParam;
import com.anthropic.models.messages.ImageBlockParam;
import com.anthropic.models.messages.Message;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.MessageParam;
import com.anthropic.models.messages.TextBlockParam;
import com.anthropic.models.messages.Tool;
import com.anthropic.models.messages.ToolChoiceTool;
import com.anthropic.models.messages.ToolResultBlockParam;
import com.anthropic.models.messages.ToolUseBlock;
import com.anthropic.models.messages.ToolUseBlockParam;
import com.anthropic.models.models.ModelInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.stats.UsageService;
import com.elvevik.plugins.ai.chat.AIChatBot;
import com.elvevik.plugins.ai.chat.AIChatMessage;
import com.elvevik.plugins.ai.chat.ChatSession;
import com.elvevik.plugins.ai.chat.ChatSessionCallback;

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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class AnthropicAI implements AI {

    /**
     * Counter keys that logUsage() feeds once per API response, so a multi-round tool loop adds
     * one entry per round to each counter.
     */
    private static final String USAGE_AI_TOTAL_TOKENS = "usage.ai.anthropic.totalTokens";
    private static final String USAGE_AI_INPUT_TOKENS = "usage.ai.anthropic.inputTokens";
    private static final String USAGE_AI_OUTPUT_TOKENS = "usage.ai.anthropic.outputTokens";

    private static final Logger log = LoggerFactory.getLogger(AnthropicAI.class);

    /** Synthetic tool name used to capture structured JSON output. */
    private static final String JSON_OUTPUT_TOOL = "json_output";

    /**
     * Used only by parseToolInput() to turn tool arguments into a plain Java map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private SingletonObjectDatabase<AnthropicConfiguration> configDatabase;

    @Autowired
    private UsageService usageService;

    /**
     * client is built from lastApiKey; client() compares the two to decide when to rebuild. Both
     * are volatile so the unsynchronized first check in client() sees writes made inside the lock.
     */
    private volatile AnthropicClient client;
    private volatile String lastApiKey;

    /**
     * 5 * 60 * 1000 = 300000 ms, so a model list fetched at time t is reused until t + 300000 for
     * the same key.
     */
    private static final long MODEL_CACHE_TTL_MS = 5 * 60 * 1000L;
    public static final String PROVIDER_ID = "anthropic";

    /**
     * These three together form the model cache. A hit needs a non-null list, an age under the TTL
     * and the same API key as when it was fetched.
     */
    private volatile List<AIModel> cachedModels;
    private volatile long cacheTimestamp;
    private volatile String cacheApiKey;

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Uses double-checked locking. A cache hit returns without locking; otherwise the check is
     * repeated under the lock, so concurrent callers trigger only one fetch.
     */
    @Override
    public List<AIModel> getAvailableModels() {
        String apiKey = configDatabase.getObject(AnthropicConfiguration.class).getApiKey();
        long now = System.currentTimeMillis();
        if (cachedModels != null && (now - cacheTimestamp) < MODEL_CACHE_TTL_MS
                && java.util.Objects.equals(apiKey, cacheApiKey)) {
            return cachedModels;
        }
        synchronized (this) {
            // The clock is read again because another thread may have refreshed the cache while
            // this one waited for the lock.
            now = System.currentTimeMillis();
            if (cachedModels != null && (now - cacheTimestamp) < MODEL_CACHE_TTL_MS
                    && java.util.Objects.equals(apiKey, cacheApiKey)) {
                return cachedModels;
            }
            try {
                List<AIModel> discovered = new ArrayList<>();
                // autoPager walks every page of the listing, so the result holds all models the
                // key can see, not just the first page.
                for (ModelInfo m : client().models().list().autoPager()) {
                    String modelId = m.id();
                    String lower = modelId.toLowerCase();
                    // Check order matters: "sonnet-3-5" must be tested before "sonnet-3", or a 3.5
                    // Sonnet id would drop to 60. Example: an id containing "opus" gets 80; one
                    // matching no rule keeps 10.
                    int priority = 10;
                    if (lower.contains("sonnet-3-5") || lower.contains("sonnet-3.5")) {
                        priority = 100;
                    } else if (lower.contains("haiku")) {
                        priority = 90;
                    } else if (lower.contains("opus")) {
                        priority = 80;
                    } else if (lower.contains("sonnet-3")) {
                        priority = 60;
                    }
                    Set<AICapability> caps = inferAnthropicCapabilities(modelId);
                    discovered.add(AIModel.of(getProviderId(), modelId, m.displayName(), priority, caps));
                }
                // Sorting is highest priority first, e.g. 100, 90, 80, 60, 10, so callers taking
                // the head of the list get the preferred model.
                discovered.sort(Comparator.comparingInt(AIModel::getPriority).reversed());
                cachedModels = Collections.unmodifiableList(discovered);
                cacheTimestamp = System.currentTimeMillis();
                cacheApiKey = apiKey;
                log.debug("Anthropic model discovery: {} models found", discovered.size());
            } catch (Exception e) {
                log.warn("Anthropic model discovery failed; returning cached list if available", e);
                if (cachedModels == null) {
                    // With no earlier list the empty result is stored. Its timestamp is still the
                    // old value (0 at first), so it reads as expired and the next call fetches
                    // again.
                    cachedModels = Collections.emptyList();
                }
            }
            return cachedModels;
        }
    }

    /**
     * Matches on lowercase substrings in order. Any "claude-3", opus, sonnet or haiku id gets
     * vision and JSON; "claude-2" drops vision; "claude-instant" and unknown ids get only text and
     * chat.
     */
    private static Set<AICapability> inferAnthropicCapabilities(String id) {
        String l = id.toLowerCase();
        if (l.contains("claude-3")
                || l.contains("claude-opus")
                || l.contains("claude-sonnet")
                || l.contains("claude-haiku")) {
            return EnumSet.of(AICapability.TEXT, AICapability.CHAT, AICapability.JSON, AICapability.VISION);
        }
        if (l.contains("claude-2")) {
            return EnumSet.of(AICapability.TEXT, AICapability.CHAT, AICapability.JSON);
        }
        if (l.contains("claude-instant")) {
            return EnumSet.of(AICapability.TEXT, AICapability.CHAT);
        }
        return EnumSet.of(AICapability.TEXT, AICapability.CHAT);
    }

    // -------------------------------------------------------------------------
    // Core completion
    // -------------------------------------------------------------------------

    @Override
    public String generateTextResponse(com.elvevik.plugins.ai.AIContext ctx,
                                       Collection<com.elvevik.plugins.ai.AIContent> additionalContent,
                                       com.elvevik.plugins.ai.AIContext... additionalContexts) {
        // A null schema means no json_output tool is offered, so the answer is the model's final
        // text.
        return process(ctx, null, additionalContent, additionalContexts);
    }

    @Override
    public String generateJsonResponse(com.elvevik.plugins.ai.AIContext ctx,
                                       AISchema schema,
                                       Collection<com.elvevik.plugins.ai.AIContent> additionalContent,
                                       com.elvevik.plugins.ai.AIContext... additionalContexts) {
        return process(ctx, schema, additionalContent, additionalContexts);
    }

    @Override
    public String generateFunctionResponse(com.elvevik.plugins.ai.AIContext ctx,
                                           AISchema schema,
                                           Collection<com.elvevik.plugins.ai.AIContent> additionalContent,
                                           com.elvevik.plugins.ai.AIContext... additionalContexts) {
        // Shares the JSON path: the schema becomes the json_output tool, so the function variant
        // returns the same kind of JSON string as generateJsonResponse.
        return process(ctx, schema, additionalContent, additionalContexts);
    }

    /**
     * Core process loop.
     *
     * @param jsonSchema if non-null, the model is offered the synthetic {@value JSON_OUTPUT_TOOL}
     *                   tool for structured output matching this schema
     */
    private String process(com.elvevik.plugins.ai.AIContext ctx,
                           AISchema jsonSchema,
                           Collection<com.elvevik.plugins.ai.AIContent> additionalContent,
                           com.elvevik.plugins.ai.AIContext[] additionalContexts) {

        // Read once per call, so maxTokens stays fixed for every round of the loop below.
        var config = configDatabase.getObject(AnthropicConfiguration.class);

        String systemPrompt = buildSystemPrompt(ctx, additionalContexts);

        // The model is resolved once; all rounds of one call use the same model id.
        String modelName = getCurrentModel().getModelId();

        // Build tools list; append json_output tool when schema is provided
        List<Tool> tools = new ArrayList<>(toAnthropicTools(automaticFunctions.get()));
        boolean hasJsonTool = jsonSchema != null;
        if (hasJsonTool) {
            tools.add(buildJsonOutputTool(jsonSchema));
        }

        List<MessageParam> messages = new ArrayList<>();
        // The first turn holds only the caller's content; the instructions and contexts travel
        // separately as the system prompt.
        MessageParam userMsg = toUserMessage(additionalContent);
        messages.add(userMsg);

        // Each iteration is one API round trip. It ends by returning json_output input or plain
        // text; otherwise it appends the assistant turn and the tool results and sends again.
        while (true) {
            var builder = MessageCreateParams.builder()
                    .model(modelName)
                    .maxTokens(config.getMaxTokens())
                    .system(systemPrompt)
                    .messages(messages);
            tools.forEach(builder::addTool);

            // Force json_output tool when schema is requested and no other functions are registered
            if (hasJsonTool && automaticFunctions.get().isEmpty()) {
                // When other functions are registered the choice is left to the model, so it can
                // call them before producing json_output in a later round.
                builder.toolChoice(ToolChoiceTool.builder().name(JSON_OUTPUT_TOOL).build());
            }

            Message response = client().messages().create(builder.build());
            logUsage(response);

            // If json_output was called, return its input as the JSON string
            if (hasJsonTool) {
                for (ContentBlock block : response.content()) {
                    if (block.isToolUse() && JSON_OUTPUT_TOOL.equals(block.asToolUse().name())) {
                        // Only the first json_output block counts. Its arguments are serialised
                        // back to JSON text, which becomes the method's result.
                        return block.asToolUse()._input().convert(JsonNode.class).toString();
                    }
                }
            }

            // Collect non-json tool calls
            var toolCalls = response.content().stream()
                    .filter(b -> b.isToolUse() && !JSON_OUTPUT_TOOL.equals(b.asToolUse().name()))
                    .collect(Collectors.toList());

            // No function calls in this round means the model has finished. Its text blocks are
            // joined and returned.
            if (toolCalls.isEmpty()) {
                return extractText(response);
            }

            List<ContentBlockParam> toolResults = new ArrayList<>();
            for (ContentBlock block : toolCalls) {
                ToolUseBlock toolUse = block.asToolUse();
                String fnName = toolUse.name();
                // Arguments are turned into a Map; input that is not a JSON object makes
                // parseToolInput throw and ends the call.
                Map<String, Object> args = parseToolInput(toolUse._input());

                var handler = responseFunctions.get().get(fnName);
                Object result;
                if (handler != null) {
                    result = handler.apply(args);
                } else {
                    // An unknown function name aborts the whole call rather than reporting an
                    // error back to the model.
                    throw new RuntimeException("No handler registered for function: " + fnName);
                }

                // toolUseId ties each result to its call. A null handler result is sent as "ok" so
                // the result block is never empty.
                toolResults.add(ContentBlockParam.ofToolResult(
                        ToolResultBlockParam.builder()
                                .toolUseId(toolUse.id())
                                .content(Objects.toString(result, "ok"))
                                .build()));
            }

            // The assistant turn with its tool_use blocks must come before the user turn with the
            // matching tool_result blocks, or the next request would reference ids the
            // conversation has not shown.
            messages.add(toAssistantMessage(response));
            messages.add(MessageParam.builder()
                    .role(MessageParam.Role.USER)
                    .content(MessageParam.Content.ofBlockParams(toolResults))
                    .build());
        }
    }

    // -------------------------------------------------------------------------
    // Chat Sessions
    // -------------------------------------------------------------------------

    @Override
    public ChatSession initChatSession(AIChatBot bot, String history) {
        // Starts with the bot's instructions, then appends each context's data after a blank line.
        // With blank instructions and no contexts the system prompt is empty.
        StringBuilder systemPrompt = new StringBuilder();
        if (StringUtils.isNotBlank(bot.getInstructions())) {
            systemPrompt.append(bot.getInstructions());
        }
        if (bot.getContexts() != null) {
            for (var ctx : bot.getContexts()) {
                systemPrompt.append("\n\n").append(ctx.getData());
            }
        }

        // When Gson yields null, the session starts with an empty history.
        List<AIChatMessage> agnosticHistory = Objects.requireNonNullElse(
                new Gson().fromJson(history, new TypeToken<List<AIChatMessage>>() {}.getType()), List.of());
        List<MessageParam> messages = agnosticHistory.stream().map(v -> {
            // Only the role "model" maps to the assistant; every other role, including unknown
            // ones, becomes a user turn.
            if ("model".equals(v.getRole())) {
                return MessageParam.builder()
                        .role(MessageParam.Role.ASSISTANT)
                        .content(v.getText())
                        .build();
            } else {
                return MessageParam.builder()
                        .role(MessageParam.Role.USER)
                        .content(v.getText())
                        .build();
            }
        }).collect(Collectors.toList());

        return new AnthropicChatSession(systemPrompt.toString(), messages,
                getCurrentModel().getModelId(), bot.getName());
    }

    /**
     * Holds one conversation; history grows by a user turn and an assistant turn per
     * sendMessage(). No tools are attached to chat requests, so replies are plain text.
     */
    private class AnthropicChatSession extends ChatSession {
        final String systemPrompt;
        /**
         * A private copy: the list passed to the constructor is copied in, so later changes to it
         * do not reach the session.
         */
        final List<MessageParam> history = new ArrayList<>();

        AnthropicChatSession(String systemPrompt, List<MessageParam> history, String modelName, String botName) {
            super(modelName, botName);
            this.systemPrompt = systemPrompt;
            this.history.addAll(history);
        }

        @Override
        public void sendMessage(String prompt, ChatSessionCallback callback, AIContent... additionalContent) {
            // onOperationStart() and onOperationComplete() bracket the call; the finally block
            // fires completion even when the request throws.
            callback.onOperationStart();
            try {
                var config = configDatabase.getObject(AnthropicConfiguration.class);

                // The prompt goes first, then any extra content, all packed into one user turn by
                // toUserMessage().
                var items = new ArrayList<AIContent>(List.of(AIContent.fromText(prompt)));
                if (additionalContent != null) {
                    Collections.addAll(items, additionalContent);
                }
                history.add(toUserMessage(items));

                // The full history, including the new user turn, is sent each time; the session
                // keeps no server-side state.
                MessageCreateParams params = MessageCreateParams.builder()
                        .model(getModelName())
                        .maxTokens(config.getMaxTokens())
                        .system(systemPrompt)
                        .messages(history)
                        .build();

                Message response = client().messages().create(params);
                logUsage(response);

                // Only text blocks are kept, joined with "\n"; the stored assistant turn is this
                // plain text, not the original blocks.
                String text = extractText(response.toParam());
                history.add(MessageParam.builder()
                        .role(MessageParam.Role.ASSISTANT)
                        .content(text)
                        .build());

                callback.onMessage(text);
            } finally {
                callback.onOperationComplete();
            }
        }

        /**
         * Converts back to the provider-neutral form. A role whose string form is "assistant"
         * becomes "model", others "user"; image blocks are dropped and only text survives.
         */
        @Override
        public List<AIChatMessage> getHistory() {
            return history.stream().map(msg ->
                    AIChatMessage.of(msg.role().toString().equals("assistant") ? "model" : "user",
                            extractText(msg))
            ).collect(Collectors.toList());
        }

        /**
         * String content is returned as is. Block content keeps only text blocks, joined with
         * "\n", and an absent block list gives "".
         */
        private String extractText(MessageParam message) {
            MessageParam.Content content = message.content();
            if (content.isString()) {
                return content.asString();
            } else {
                return content.blockParams().map(blocks ->
                        blocks.stream()
                                .filter(block -> block.isText())
                                .map(block -> block.text().get().text())
                                .collect(Collectors.joining("\n"))
                ).orElse("");
            }
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private List<Tool> toAnthropicTools(List<AITool> aiTools) {
        // Each AIFunction of each AITool becomes one Tool; null or empty input gives an empty
        // list.
        if (aiTools == null || aiTools.isEmpty()) {
            return Collections.emptyList();
        }
        List<Tool> result = new ArrayList<>();
        for (AITool aiTool : aiTools) {
            for (AIFunction fn : aiTool.getFunctions()) {
                // A function with no parameters is described as an object with no properties, so
                // the API still receives a valid object schema.
                Map<String, Object> schemaMap = fn.getParameters() != null
                        ? toSchemaMap(fn.getParameters())
                        : Map.of("type", "object", "properties", Map.of());
                // Only properties and required are copied; the input schema type is always
                // "object", and any top-level description of the parameter schema is dropped.
                result.add(Tool.builder()
                        .name(fn.getName())
                        .description(fn.getDescription())
                        .inputSchema(Tool.InputSchema.builder()
                                .type(JsonValue.from("object"))
                                .putAdditionalProperty("properties", JsonValue.from(schemaMap.getOrDefault("properties", Map.of())))
                                .putAdditionalProperty("required", JsonValue.from(schemaMap.getOrDefault("required", List.of())))
                                .build())
                        .build());
            }
        }
        return result;
    }

    /**
     * Wraps the caller's schema as the input of a tool named json_output. properties and required
     * are added only when present, so a schema without them accepts any object.
     */
    private Tool buildJsonOutputTool(AISchema schema) {
        Map<String, Object> schemaMap = toSchemaMap(schema);
        Tool.InputSchema.Builder isb = Tool.InputSchema.builder().type(JsonValue.from("object"));
        if (schemaMap.containsKey("properties")) {
            isb.putAdditionalProperty("properties", JsonValue.from(schemaMap.get("properties")));
        }
        if (schemaMap.containsKey("required")) {
            isb.putAdditionalProperty("required", JsonValue.from(schemaMap.get("required")));
        }
        return Tool.builder()
                .name(JSON_OUTPUT_TOOL)
                .description("Deliver the structured response matching the required JSON schema.")
                .inputSchema(isb.build())
                .build();
    }

    /**
     * Converts recursively through properties and items. Example: an OBJECT with property "name"
     * of type STRING and required ["name"] gives
     * {"type":"object","properties":{"name":{"type":"string"}},"required":["name"]}.
     */
    private Map<String, Object> toSchemaMap(AISchema schema) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (schema.getType() != null) {
            result.put("type", schema.getType().name().toLowerCase());
        }
        if (schema.getDescription() != null) {
            result.put("description", schema.getDescription());
        }
        // Empty properties and empty required lists are omitted rather than emitted as empty JSON
        // values.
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
     * Text parts become text blocks and binary parts become image blocks; parts that are neither
     * are skipped.
     */
    private MessageParam toUserMessage(Collection<AIContent> items) {
        List<ContentBlockParam> blocks = new ArrayList<>();
        for (AIContent item : items) {
            for (AIContent.Part part : item.getParts()) {
                if (part.isText()) {
                    blocks.add(ContentBlockParam.ofText(
                            TextBlockParam.builder().text(part.getText()).build()));
                } else if (part.isBinary()) {
                    blocks.add(toBinaryBlock(part));
                }
            }
        }
        // A lone text block is sent as plain string content. Anything else, including an empty
        // list, is sent as a block list.
        if (blocks.size() == 1 && blocks.get(0).isText()) {
            return MessageParam.builder()
                    .role(MessageParam.Role.USER)
                    .content(blocks.get(0).asText().text())
                    .build();
        } else {
            return MessageParam.builder()
                    .role(MessageParam.Role.USER)
                    .content(MessageParam.Content.ofBlockParams(blocks))
                    .build();
        }
    }

    /**
     * Only the four image types listed below are accepted. Any other type, including a null MIME
     * type, throws IllegalArgumentException.
     */
    private ContentBlockParam toBinaryBlock(AIContent.Part part) {
        String mimeType = part.getMimeType();
        // The data is encoded before the type check, so an unsupported type still pays the
        // encoding cost before it throws.
        String base64 = Base64.getEncoder().encodeToString(part.getBinaryData());
        if (mimeType != null && mimeType.startsWith("image/")) {
            Base64ImageSource.MediaType type = switch (mimeType) {
                case "image/jpeg" -> Base64ImageSource.MediaType.IMAGE_JPEG;
                case "image/png" -> Base64ImageSource.MediaType.IMAGE_PNG;
                case "image/gif" -> Base64ImageSource.MediaType.IMAGE_GIF;
                case "image/webp" -> Base64ImageSource.MediaType.IMAGE_WEBP;
                default -> throw new IllegalArgumentException(
                        "Unsupported image MIME type for Anthropic provider: " + mimeType);
            };
            return ContentBlockParam.ofImage(
                    ImageBlockParam.builder()
                            .source(ImageBlockParam.Source.ofBase64Image(
                                    Base64ImageSource.builder()
                                            .mediaType(type)
                                            .data(base64)
                                            .build()))
                            .build());
        }
        throw new IllegalArgumentException(
                "Unsupported binary MIME type for Anthropic provider: " + mimeType
                        + ". Supported types: image/jpeg, image/png, image/gif, image/webp.");
    }

    /**
     * Replays the model's reply as a request turn for the next round. Text and tool_use blocks are
     * kept with their ids and inputs; any other block type throws.
     */
    private MessageParam toAssistantMessage(Message response) {
        List<ContentBlockParam> blocks = response.content().stream().map(block -> {
            if (block.isText()) {
                return ContentBlockParam.ofText(
                        TextBlockParam.builder().text(block.asText().text()).build());
            } else if (block.isToolUse()) {
                ToolUseBlock tu = block.asToolUse();
                return ContentBlockParam.ofToolUse(
                        ToolUseBlockParam.builder()
                                .id(tu.id())
                                .name(tu.name())
                                .input(tu._input())
                                .build());
            }
            throw new RuntimeException("Unexpected content block type in response");
        }).collect(Collectors.toList());
        return MessageParam.builder()
                .role(MessageParam.Role.ASSISTANT)
                .content(MessageParam.Content.ofBlockParams(blocks))
                .build();
    }

    /**
     * Double-checked like the model cache: the client is built once per distinct API key, and a
     * key change in configuration replaces it on the next call.
     */
    private AnthropicClient client() {
        String apiKey = configDatabase.getObject(AnthropicConfiguration.class).getApiKey();
        if (client == null || !java.util.Objects.equals(apiKey, lastApiKey)) {
            synchronized (this) {
                if (client == null || !java.util.Objects.equals(apiKey, lastApiKey)) {
                    // A null or blank key is passed as "", so the client is still built and the
                    // failure surfaces on the first request.
                    var builder = AnthropicOkHttpClient.builder()
                            .apiKey(StringUtils.defaultIfBlank(apiKey, ""));
                    // Setting elvevik.ai.anthropic.baseUrl points the client at another address of the API.
                    java.util.Optional.ofNullable(System.getProperty("elvevik.ai.anthropic.baseUrl")).ifPresent(builder::baseUrl);
                    client = builder.build();
                    lastApiKey = apiKey;
                }
            }
        }
        return client;
    }

    private String buildSystemPrompt(com.elvevik.plugins.ai.AIContext ctx,
                                     com.elvevik.plugins.ai.AIContext[] additionalContexts) {
        // The primary context's data comes first; each additional context follows after a blank
        // line, in array order.
        StringBuilder sb = new StringBuilder(ctx.getData());
        for (var additional : additionalContexts) {
            sb.append("\n\n").append(wrapContext(additional));
        }
        return sb.toString();
    }

    private String wrapContext(com.elvevik.plugins.ai.AIContext ctx) {
        // Temporary contexts are inlined as raw data. Others get a header with name and identifier
        // so the model can tell documents apart.
        if (ctx.temporary) return ctx.getData();
        return "Document Name: " + ctx.getName() + "\n"
                + "Document Identifier: " + ctx.getUuid() + "\n\n"
                + ctx.getData();
    }

    /**
     * Joins every text block with "\n" and trims the result; tool_use blocks contribute nothing.
     */
    private String extractText(Message response) {
        return response.content().stream()
                .filter(ContentBlock::isText)
                .map(b -> b.asText().text())
                .collect(Collectors.joining("\n"))
                .trim();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parseToolInput(JsonValue input) {
        try {
            // Round-trips the SDK JSON value through its JSON text into a Jackson map. Input
            // that is not a JSON object throws.
            return MAPPER.readValue(input.convert(JsonNode.class).toString(), new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // The original input is included in the message to show what could not be parsed.
            throw new RuntimeException("Failed to parse tool input as JSON: " + input, e);
        }
    }

    /**
     * Nothing is logged when the response carries no usage. Otherwise the total is input plus
     * output, e.g. 1200 + 300 = 1500.
     */
    private void logUsage(Message response) {
        if (response.usage() != null) {
            long input = response.usage().inputTokens();
            long output = response.usage().outputTokens();
            long total = input + output;
            // Each count is narrowed to int before logging.
            usageService.log((int) total, USAGE_AI_TOTAL_TOKENS);
            usageService.log((int) input, USAGE_AI_INPUT_TOKENS);
            usageService.log((int) output, USAGE_AI_OUTPUT_TOKENS);
        }
    }
}
