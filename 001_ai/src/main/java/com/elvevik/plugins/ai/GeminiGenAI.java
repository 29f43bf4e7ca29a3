/*
 * Connects the plugin's AI abstraction to the Google Gen AI client. It discovers and ranks usable
 * Gemini models, turns framework contexts, content, schemas and tools into Gemini request types,
 * and sends one-shot text, JSON or function-calling requests as well as multi-turn chats. Every
 * request obtains its client through client(), which rebuilds the shared client whenever the
 * stored API key changes, and each one-shot response passes through logUsage to record token
 * counts. The model list is held for six hours in a shared cache, and chat sessions wrap a Gemini
 * Chat object that keeps the conversation.
 */
package com.elvevik.plugins.ai;

import com.google.common.collect.ImmutableList;
import com.google.genai.Chat;
import com.google.genai.Client;
import com.google.genai.types.Candidate;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionCall;
import com.google.genai.types.FunctionDeclaration;
import com.google.genai.types.FunctionResponse;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.GenerateContentResponse;
import com.google.genai.types.GenerateContentResponseUsageMetadata;
import com.google.genai.types.HttpOptions;
import com.google.genai.types.ListModelsConfig;
import com.google.genai.types.Model;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;
import com.google.genai.types.Tool;
import com.google.genai.types.Type;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.stats.UsageService;
import com.elvevik.plugins.ai.chat.AIChatBot;
import com.elvevik.plugins.ai.chat.AIChatMessage;
import com.elvevik.plugins.ai.chat.ChatSession;
import com.elvevik.plugins.ai.chat.ChatSessionCallback;
import com.sshtools.common.util.FileUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class GeminiGenAI implements AI {

    /**
     * Usage counter names; logUsage records each response's total, prompt and candidate token
     * counts under these three keys.
     */
    private static final String USAGE_AI_TOTAL_TOKENS = "usage.ai.gemini.totalTokens";
    private static final String USAGE_AI_INPUT_TOKENS= "usage.ai.gemini.inputTokens";
    private static final String USAGE_AI_OUTPUT_TOKENS= "usage.ai.gemini.outputTokens";
    /**
     * Same value that GeminiConfiguration.getProviderId returns; getProviderId stamps it into
     * every AIModel this class builds.
     */
    public static final String PROVIDER_ID = "gemini";
    private static Logger log = LoggerFactory.getLogger(GeminiGenAI.class);

    @Autowired
    private SingletonObjectDatabase<GeminiConfiguration> configDatabase;

    @Autowired
    private UsageService usageService;

    @Autowired
    private CacheService cacheService;

    /**
     * The client and the key it was built with are volatile so the unlocked first check in
     * client() sees values written under the lock by other threads.
     */
    private volatile Client geminiClient;
    private volatile String lastApiKey;

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Shared cache of String keys to List values whose entries expire after six hours, converted
     * to milliseconds; getAvailableModels keeps its whole list under one key.
     */
    private Map<String, List> getModelCache() {
        return cacheService.getCacheOrCreate(
                "gemini-model-cache",
                String.class,
                List.class,
                Duration.ofHours(6).toMillis());
    }

    @Override
    public List<AIModel> getAvailableModels() {

        // The cache is read before taking the lock; inside it a non-null hit is returned as is,
        // otherwise discovery runs while holding this object's monitor, so concurrent callers on a
        // cold cache wait in turn.
        List<AIModel> cachedModels =  getModelCache().get("gemini_models_cache");
        synchronized(this) {
            if(Objects.nonNull(cachedModels)) {
                return cachedModels;
            }

            try {
                // The elvevik.ai.gemini.model property replaces discovery entirely: one model,
                // priority 0, fixed capabilities, never listed or probed.
                if (StringUtils.isNotBlank(System.getProperty("elvevik.ai.gemini.model"))) {
                    cachedModels = List.of(AIModel.of(
                            getProviderId(),
                            System.getProperty("elvevik.ai.gemini.model"),
                            System.getProperty("elvevik.ai.gemini.model"),
                            0,
                            EnumSet.of(AICapability.TEXT, AICapability.CHAT, AICapability.JSON, AICapability.VISION)));
                    // The override model is cached like a discovered list, so a change to the
                    // property only takes effect once the cache entry has expired.
                    getModelCache().put("gemini_models_cache", cachedModels);
                    return cachedModels;
                } else {
                    List<AIModel> discovered = new ArrayList<>();
                    ListModelsConfig listConfig = ListModelsConfig.builder()
                            .queryBase(true)
                            .pageSize(200)
                            .build();

                    // Lists base models with a page size of 200; each listed model is cleaned,
                    // filtered, probed and ranked in turn.
                    for (Model m : client().models.list(listConfig)) {
                        String rawName = m.name().orElse("");
                        // Clean the name: remove 'models/' prefix
                        String id = rawName.startsWith("models/") ? rawName.substring(7) : rawName;
                        // A model with no name, or with nothing after the prefix, is skipped.
                        if (id.isBlank()) continue;

                        // The display name falls back to the cleaned id when the model has none.
                        String uiName = m.displayName().orElse(id);

                        // 1. Only keep 'gemini-' models
                        boolean isUnifiedBrain = id.contains("gemini-") &&
                                !id.contains("-image") &&
                                !id.contains("-audio") &&
                                !id.contains("embedding") &&
                                !id.matches(".*-preview-\\d{2}-\\d{4}$");

                        // Besides requiring gemini-, the filter drops image, audio and embedding
                        // variants and ids ending in -preview- followed by two digits, a dash and
                        // four digits.
                        if (!isUnifiedBrain) {
                            continue;
                        }
                        // The value returned by FileUtils.lastPathElement is what gets probed,
                        // ranked and stored as the model id, while uiName may still fall back to
                        // the uncut id.
                        var modelId = FileUtils.lastPathElement(id);

                        // Each candidate that passes the filter costs one live generation request;
                        // a model whose probe throws is left out of the list.
                        if (!probeModel(modelId)) {
                            log.info("Model {} is a ghost", id);
                            continue;
                        }

                        Set<AICapability> caps = EnumSet.noneOf(AICapability.class);
                        String lower = modelId.toLowerCase();

                        // 2. Parse Version and Tier for Priority
                        int priority = 10;
                        double version = 0;

                        // Extract version (e.g., 1.5 or 2.0)
                        var matcher = Pattern.compile("(\\d+\\.\\d+|\\d+)").matcher(lower);
                        // The first number in the id becomes the version: for gemini-2.5-flash the
                        // pattern matches 2.5, giving 100 for the flash tier plus 25, a priority
                        // of 125; gemini-2.5-flash-lite gets 90 + 25 = 115, gemini-2.5-pro gets 80
                        // + 25 = 105, and an id with no tier word keeps the base of 10 plus its
                        // version boost.
                        if (matcher.find()) {
                            version = Double.parseDouble(matcher.group(1));
                        }

                        // Base score by Tier
                        if (lower.contains("flash-lite")) {
                            // flash-lite must be tested before flash, because every flash-lite id
                            // also contains flash and would otherwise score 100.
                            priority = 90;
                        } else if (lower.contains("flash")) {
                            priority = 100;
                        } else if (lower.contains("pro")) {
                            priority = 80;
                        } else if (lower.contains("live")) {
                            priority = 50;
                        }

                        // Boost by version
                        priority += (int) (version * 10);

                        // Decrement for 'preview' so stable/latest versions win
                        if (lower.contains("preview")) {
                            // A preview id loses 5, so gemini-2.5-flash-preview scores 120 and
                            // ranks below gemini-2.5-flash at 125.
                            priority -= 5;
                        }

                        // 3. Set Capabilities
                        if (lower.contains("live")) {
                            // Live models get only LIVE and CHAT; every other model gets TEXT,
                            // CHAT and JSON, plus VISION when its id contains flash, pro or
                            // vision.
                            caps.add(AICapability.LIVE);
                            caps.add(AICapability.CHAT); // Live is a form of chat
                        } else {
                            caps.add(AICapability.TEXT);
                            caps.add(AICapability.CHAT);
                            caps.add(AICapability.JSON);

                            // Vision for flash, pro and vision models
                            if (lower.contains("flash") || lower.contains("pro") || lower.contains("vision")) {
                                caps.add(AICapability.VISION);
                            }
                        }

                        discovered.add(AIModel.of(getProviderId(), modelId, uiName, priority, caps));
                    }

                    // Sort by Priority descending (Higher priority first)
                    discovered.sort(Comparator.comparingInt(AIModel::getPriority).reversed());
                    for (var model : discovered) {
                        log.info("Discovered model: {} with capabilities {} and priority {}",
                                model.getModelId(), model.getCapabilities(), model.getPriority());
                    }


                    // Stored highest priority first; List.sort is stable, so equal priorities keep
                    // the listing order. If every probe fails, the empty list is not cached, so the
                    // next call retries discovery.
                    cachedModels =  Collections.unmodifiableList(discovered);
                    if (!discovered.isEmpty()) {
                        getModelCache().put("gemini_models_cache", cachedModels);
                    }
                    log.debug("Gemini model discovery: {} models found", discovered.size());
                }

            } catch (Exception e) {
                // A discovery error leaves nothing new in the cache; unless the list was already
                // built before the failure, the caller gets an empty list and the next call tries
                // again.
                log.warn("Gemini model discovery failed; returning cached list if available", e);
                if(Objects.isNull(cachedModels)) {
                    cachedModels =  Collections.emptyList();
                }
            }

            return cachedModels;
        }
    }

    /**
     * Sends a one-word prompt capped at one output token and treats any exception as an unusable
     * model; the probe's token usage is not passed to logUsage.
     */
    public boolean probeModel(String modelId) {
        try {
            // We use a minimal config to keep the probe fast and cheap.
            GenerateContentConfig config = GenerateContentConfig.builder()
                    .maxOutputTokens(1)
                    .build();

            client().models.generateContent(
                    modelId,
                    "ping",
                    config
            );
            return true; // Model is ALIVE
        } catch (Exception e) {
            log.warn("Model " + modelId + " is a ghost: " + e.getMessage());
            return false;
        }
    }


    @Override
    public List<AIModel> getModelsByCapabilities(Set<AICapability> required) {
        // Null or empty requirements mean no filtering; otherwise a model is kept only when its
        // supports method accepts the required set.
        if (required == null || required.isEmpty()) return getAvailableModels();
        return getAvailableModels().stream()
                .filter(m -> m.supports(required))
                .collect(Collectors.toList());
    }

    @Override
    public String generateTextResponse(AIContext ctx, Collection<AIContent> additionalContent, AIContext... additionalContexts) {
        // Text and JSON generation share process and differ only in the response MIME type and the
        // optional schema.
        return process(ctx, null, "text/plain", additionalContent, additionalContexts);
    }


    @Override
    public String generateJsonResponse(AIContext ctx, AISchema schema, Collection<AIContent> additionalContent, AIContext... additionalContexts) {
        return process(ctx, schema, "application/json", additionalContent, additionalContexts);
    }

    /**
     * Builds a single request: ctx becomes the system instruction, each additional content item
     * and then each extra context becomes its own Content in that order, and the tools held in
     * automaticFunctions are declared on it. Token usage is recorded before the response text is
     * returned.
     */
    private String process(AIContext ctx, AISchema schema, String mimeType, Collection<AIContent> additionalContent, AIContext... additionalContexts) {
        Content systemContent = Content.fromParts(Part.fromText(ctx.getData()));
        String modelName = getCurrentModel().getModelId();

        var config =   GenerateContentConfig.builder()
                .systemInstruction(systemContent)
                .responseMimeType(mimeType)
                .candidateCount(1)
                .tools(toGeminiTools(automaticFunctions.get()));

        if(schema != null) {
            config.responseJsonSchema(toGeminiSchema(schema));
        }

        var c = new ArrayList<Content>();
        for(var item : additionalContent) {
            c.add(toGeminiContent(item));
        }

        for(var additionalContext : additionalContexts) {
            // Extra contexts are sent here as raw data, without the name and identifier header
            // that wrapContext adds in generateFunctionResponse.
            c.add(Content.fromParts(Part.fromText(additionalContext.getData())));
        }

        var response = client().models.generateContent(modelName, c, config.build());

        logUsage(response);

        return response.text();
    }

    /**
     * Runs at most one tool round: the function calls in the first response are executed through
     * responseFunctions, their results are appended after the model's own turn, and the same
     * config is sent again so the model can answer in the schema's JSON. If the second response
     * asks for tools again, those calls are not run and its text is returned as is.
     */
    @Override
    public String generateFunctionResponse(AIContext ctx, AISchema schema, Collection<AIContent> additionalContent, AIContext... additionalContexts) {
        // Build the full context list
        var contents = new ArrayList<Content>();
        for(var item : additionalContent) {
            contents.add(toGeminiContent(item));
        }
        for(var additionalContext : additionalContexts) {
            // Each extra context is prefixed by wrapContext with its name and identifier unless it
            // is temporary.
            contents.add(Content.fromParts(Part.fromText(wrapContext(additionalContext))));
        }


        String modelName = getCurrentModel().getModelId();

        // Configure generation with tools and schema
        var config = GenerateContentConfig.builder()
                .systemInstruction(Content.fromParts(Part.fromText(ctx.getData())))
                .responseMimeType("application/json")
                .responseJsonSchema(toGeminiSchema(schema))
                .tools(toGeminiTools(automaticFunctions.get()))
                .build();

        // Generate initial response
        GenerateContentResponse response = client().models.generateContent(
                modelName,
                contents,
                config
        );
        logUsage(response);
        // Check for function calls in the response
        var candidates = response.candidates().orElseThrow(() -> new RuntimeException("No candidates returned"));
        // Only the first candidate is read; a missing or empty candidate list, or a candidate
        // without content, aborts with a RuntimeException.
        if (candidates.isEmpty()) {
            throw new RuntimeException("Candidates list is empty");
        }

        var candidate = candidates.get(0);

        var modelContent = candidate.content().orElseThrow(() -> new RuntimeException("No content found in candidate"));
        var toolResults = new ArrayList<Part>();
        boolean functionCalled = false;

        // Process all parts to find function calls
        List<Part> parts = modelContent.parts().orElse(Collections.emptyList());
        for (Part part : parts) {
            if (part.functionCall().isPresent()) {
                functionCalled = true;
                FunctionCall call = part.functionCall().get();

                // Use Optionals from the object to handle nullability
                String functionName = call.name().orElseThrow(() -> new RuntimeException("Function call missing name"));
                Map<String, Object> arguments = call.args().orElse(Collections.emptyMap());
                // An unknown function name throws at once; calls earlier in the same response have
                // already run, but none of their results are sent back.
                if(Objects.isNull(responseFunctions.get().get(functionName))) {
                    throw new RuntimeException("No local function found for name: " + functionName);
                }

               // The function receives the model's argument map, or an empty map when none was
               // given, and its result goes back to the model under the single key result.
               Object result = responseFunctions.get().get(functionName).apply(arguments);

                // Construct FunctionResponse using the required builder pattern
                FunctionResponse functionResponse = FunctionResponse.builder()
                        .name(functionName)
                        .response(Map.of("result", result))
                        .build();

                // Wrap into a Part using the required builder pattern
                toolResults.add(Part.builder()
                        .functionResponse(functionResponse)
                        .build());
            }
        }

        // If function calls occurred, send results back to the model
        if (functionCalled) {
            // Add model response and tool results to context
            contents.add(modelContent);
            // The model's turn containing the calls is appended first, then one function-role turn
            // holding every result in call order, so the results follow the calls they answer.
            contents.add(Content.builder()
                    .role("function")
                    .parts(toolResults)
                    .build());

            // Get final response with structured data
            response = client().models.generateContent(
                    modelName,
                    contents,
                    config
            );
            // Token usage is logged for each of the two requests.
            logUsage(response);
        }

        return response.text();
    }

    @Override
    public ChatSession initChatSession(AIChatBot bot, String history) {

        String modelName = getCurrentModel().getModelId();
        var config =  GenerateContentConfig.builder();


        // Everything the chat starts from goes into one system instruction: the bot's
        // instructions, each bot context's data, then the text of each earlier message from the
        // JSON history. Message roles are dropped, so past turns appear as plain instruction text
        // rather than as chat turns.
        List<Part> parts = new ArrayList<>();
        parts.add(Part.fromText(bot.getInstructions()));

        if (bot.getContexts() != null) {
            for (var ctx : bot.getContexts()) {
                parts.add(Part.fromText(ctx.getData()));
            }
        }

        // Previous messages are added to the system instruction
        if (StringUtils.isNotBlank(history)) {
            // History must be a JSON array Gson can read as AIChatMessage objects; malformed JSON
            // makes Gson throw and no session is created.
            List<AIChatMessage> frameworkHistory = new Gson().fromJson(history, new TypeToken<List<AIChatMessage>>(){}.getType());
            parts.addAll(frameworkHistory.stream().map(m -> Part.builder().text(m.getText()).build()).collect(Collectors.toList()));
        }

        Content instruction =  Content.builder().role("system").parts(parts).build();
        config.systemInstruction(instruction);

        // Set Hallucination Guardrails
        config.temperature(0.0F)
                .topP(0.95F)
                .maxOutputTokens(8192);

        // Create the Chat Session
        Chat chat = client().chats.create(modelName, config.build());

        // The Chat object keeps the conversation from here on; the session only forwards messages
        // to it and reads its history.
        return new GeminiChatSession(chat, modelName, bot.getName());
    }

    /**
     * Maps each framework part to a Gemini part in order; a part that is neither text nor binary
     * is dropped, and no role is set on the resulting Content.
     */
    private Content toGeminiContent(AIContent item) {
        List<Part> parts = new ArrayList<>();

        for (var part : item.getParts()) {
            if (part.isText()) {
                parts.add(Part.fromText(part.getText()));
            } else if (part.isBinary()) {
                // Binary data such as PDFs, images or audio
                parts.add(Part.fromBytes(
                        part.getBinaryData(),
                        part.getMimeType()
                ));
            }
        }

        return Content.fromParts(parts.toArray(new Part[0]));
    }

    /**
     * Converts recursively through properties and items, so a nested schema becomes a nested
     * Gemini Schema. An unset or unmatched type leaves the Gemini type empty, and OBJECT schemas
     * are also marked nullable.
     */
    private Schema toGeminiSchema(AISchema s) {
        Schema.Builder builder = Schema.builder();

        // 1. Map Type
        if (s.getType() != null) {
            switch (s.getType()) {
                case STRING: builder.type(Type.Known.STRING); break;
                case NUMBER: builder.type(Type.Known.NUMBER); break;
                case INTEGER: builder.type(Type.Known.INTEGER); break;
                case BOOLEAN: builder.type(Type.Known.BOOLEAN); break;
                case OBJECT:
                    builder.type(Type.Known.OBJECT);
                    builder.nullable(true);
                    break;
                case ARRAY: builder.type(Type.Known.ARRAY); break;
                default: break;
            }
        }

        // 2. Map Description
        if (s.getDescription() != null) {
            builder.description(s.getDescription());
        }

        // 3. Map Properties (For OBJECT types)
        if (s.getProperties() != null && !s.getProperties().isEmpty()) {
            // A LinkedHashMap keeps the properties in the source map's iteration order.
            Map<String, Schema> props = new LinkedHashMap<>();
            for (Map.Entry<String, AISchema> entry : s.getProperties().entrySet()) {
                // Recursively convert nested properties
                props.put(entry.getKey(), toGeminiSchema(entry.getValue()));
            }
            builder.properties(props);
        }

        // 4. Map Required Fields (For OBJECT types)
        if (s.getRequired() != null && !s.getRequired().isEmpty()) {
            builder.required(s.getRequired());
        }

        // 5. Map Items (For ARRAY types)
        if (s.getItems() != null) {
            builder.items(toGeminiSchema(s.getItems()));
        }

        return builder.build();
    }

    /**
     * Produces one Gemini Tool per framework tool, each declaring all of that tool's functions;
     * parameters are converted with toGeminiSchema only when present.
     */
    private List<Tool> toGeminiTools(List<AITool> aiTools) {
        if (aiTools == null || aiTools.isEmpty()) {
            return Collections.emptyList();
        }

        List<Tool> result = new ArrayList<>();
        for (var aiTool : aiTools) {
            // Map each AIFunction in the AITool to a Gemini FunctionDeclaration
            List<FunctionDeclaration> decls = new ArrayList<>();
            for (var fn : aiTool.getFunctions()) {
                var fb = FunctionDeclaration.builder()
                        .name(fn.getName())
                        .description(fn.getDescription());

                if (fn.getParameters() != null) {
                    fb.parameters(toGeminiSchema(fn.getParameters()));
                }

                decls.add(fb.build());
            }

            result.add(Tool.builder()
                    .functionDeclarations(decls)
                    .build());
        }
        return result;
    }

    /**
     * Reads the stored key on every call and treats null as the empty string. The first check runs
     * without locking; inside the lock the key is read again and the test repeated, so concurrent
     * callers that see a missing client or a changed key build only one replacement. A key changed
     * in the configuration therefore swaps the client on the next request.
     */
    private Client client() {
        String apiKey = StringUtils.defaultString(configDatabase.getObject(GeminiConfiguration.class).getApiKey());


        if(Objects.isNull(geminiClient) || !Objects.equals(apiKey, lastApiKey)) {
            synchronized (this) {
                apiKey = StringUtils.defaultString(configDatabase.getObject(GeminiConfiguration.class).getApiKey());
                if(Objects.isNull(geminiClient) || !Objects.equals(apiKey, lastApiKey)) {
                    geminiClient = createGeminiClient(apiKey);
                    lastApiKey = apiKey;
                }
            }
        }

        return geminiClient;
    }

    private Client createGeminiClient(String apiKey) {
        // Setting elvevik.ai.gemini.baseUrl points the client at another address of the Gemini API.
        var httpOptions = HttpOptions.builder();
        Optional.ofNullable(System.getProperty("elvevik.ai.gemini.baseUrl")).ifPresent(httpOptions::baseUrl);
        // A blank key, or a failure while building the keyed client, falls back to a client built
        // without a key; the baseUrl property applies in both cases.
        if (StringUtils.isNotBlank(apiKey)) {
            try {
                return Client.builder().apiKey(apiKey).httpOptions(httpOptions.build()).build();
            } catch (Exception e) {
                log.warn("Failed to create Gemini client with API key; falling back to environment auth", e);
            }
        }
        return Client.builder().httpOptions(httpOptions.build()).build();
    }

    /**
     * Absent usage metadata logs nothing; an absent individual count is logged as 0.
     */
    private void logUsage(GenerateContentResponse response) {
        var usage = response.usageMetadata();
        if(usage.isPresent()) {
            var inputTokens = usage.get().promptTokenCount().orElse(0);
            var outputTokens = usage.get().candidatesTokenCount().orElse(0);
            var totalTokens = usage.get().totalTokenCount().orElse(0);

            usageService.log(totalTokens, USAGE_AI_TOTAL_TOKENS);
            usageService.log(inputTokens, USAGE_AI_INPUT_TOKENS);
            usageService.log(outputTokens, USAGE_AI_OUTPUT_TOKENS);
        }
    }

    /**
     * Non-temporary contexts get a header of name and identifier lines followed by a blank line
     * before the data; temporary ones are passed as bare data.
     */
    private String wrapContext(AIContext additionalContext) {

        var b = new StringBuilder();

        // Contexts not flagged as temporary are presented as named documents
        if(!additionalContext.temporary) {
            b.append("Document Name: ");
            b.append(additionalContext.getName());
            b.append(System.lineSeparator());
            b.append("Document Identifier: ");
            b.append(additionalContext.getUuid());
            b.append(System.lineSeparator());
            b.append(System.lineSeparator());
        }

        b.append(additionalContext.getData());
        return b.toString();
    }

    /**
     * Adapts a Gemini Chat to the framework session; the Chat object holds the conversation, so
     * history is read back from it.
     */
    private static class GeminiChatSession extends ChatSession {

        final Chat chat;

        GeminiChatSession(Chat chat, String modelName, String botName) {
            super(modelName, botName);
            this.chat = chat;
        }

        @Override
        public void sendMessage(String message, ChatSessionCallback callback, AIContent... additionalContent) {
            // onOperationStart is always matched by onOperationComplete in the finally block, even
            // when sending fails.
            callback.onOperationStart();

            try {

                var response = chat.sendMessage(message);
                String text = response.text();

                // A blank reply produces no onMessage call.
                if (StringUtils.isNotBlank(text)) {
                    callback.onMessage(text);
                }

            } catch (Exception e){
                // The failure is logged and rethrown wrapped; the finally block completes the
                // callback's operation before the exception reaches the caller.
                log.error(e.getMessage(), e);
                throw new RuntimeException("Chat message failed", e);
            } finally {
                callback.onOperationComplete();
            }
        }

        @Override
        public List<AIChatMessage> getHistory() {
            // Each curated turn becomes one message: a missing role defaults to user, text parts
            // are joined with newlines and other parts are skipped, so a turn with no text yields
            // an empty message.
            var geminiHistory = chat.getHistory(true); // 'true' returns curated history

            return geminiHistory.stream().map(content -> {
                String role = content.role().orElse("user");

                // Extract text from all parts in the content
                String text = content.parts().map(partsList ->
                        partsList.stream()
                                .flatMap(part -> part.text().stream())
                                .collect(Collectors.joining("\n"))
                ).orElse("");

                return AIChatMessage.of(role, text);
            }).collect(Collectors.toList());
        }


    }

}
