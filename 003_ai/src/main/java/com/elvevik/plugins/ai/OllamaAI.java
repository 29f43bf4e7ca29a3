/*
 * Connects the plugin's AI interface to an Ollama server through the OpenAI-compatible chat
 * completions client. getAvailableModels lists the server's models, drops embedding-like ones,
 * infers capabilities and a rank from each id, and caches the result for five minutes per base URL
 * and key. The three generate methods share process, which sends a system prompt built from the
 * contexts plus one user message, and keeps calling the server while replies ask for tools. Chat
 * sessions keep their own message list. Every request goes through client(), which rebuilds the
 * shared client whenever the configured URL or key changes.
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
import com.openai.models.chat.completions.ChatCompletionMessageParam;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class OllamaAI implements AI {

	/**
	 * Usage counter keys; logUsage adds each response's token counts to them.
	 */
	private static final String USAGE_AI_TOTAL_TOKENS = "usage.ai.ollama.totalTokens";
	private static final String USAGE_AI_INPUT_TOKENS = "usage.ai.ollama.inputTokens";
	private static final String USAGE_AI_OUTPUT_TOKENS = "usage.ai.ollama.outputTokens";

	private static final Logger log = LoggerFactory.getLogger(OllamaAI.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Autowired
	private SingletonObjectDatabase<OllamaConfiguration> configDatabase;

	@Autowired
	private UsageService usageService;

	private final ConcurrentMap<String, OllamaChatSession> chatSessions = new ConcurrentHashMap<>();

	// Client cache: rebuilt when baseUrl or apiKey changes
	private volatile OpenAIClient client;
	/**
	 * The URL and key the current client was built with, compared on each client() call to decide
	 * whether to rebuild it.
	 */
	private volatile String lastBaseUrl;
	private volatile String lastApiKey;

	private static final long MODEL_CACHE_TTL_MS = 5 * 60 * 1000; // 5 minutes
	public static final String PROVIDER_ID = "ollama";

	/**
	 * The last discovered model list and the time, URL and key it was fetched for; all of these
	 * must match for a cache hit.
	 */
	private volatile List<AIModel> cachedModels;
	private volatile long cacheTimestamp;
	private volatile String cacheBaseUrl;
	private volatile String cacheApiKey;

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public List<AIModel> getAvailableModels() {
		OllamaConfiguration config = configDatabase.getObject(OllamaConfiguration.class);
		String baseUrl = config.getBaseUrl();
		String apiKey = config.getApiKey();

		long now = System.currentTimeMillis();
		// Lock-free fast path: a list younger than the TTL and fetched for the same URL and key is
		// returned as is.
		if (cachedModels != null
				&& (now - cacheTimestamp) < MODEL_CACHE_TTL_MS
				&& Objects.equals(baseUrl, cacheBaseUrl)
				&& Objects.equals(apiKey, cacheApiKey)) {
			return cachedModels;
		}

		// Checks again under the lock, so threads racing past the fast path query the server only
		// once. The time is read again because waiting for the lock may have let the entry expire.
		synchronized (this) {
			now = System.currentTimeMillis();
			if (cachedModels != null
					&& (now - cacheTimestamp) < MODEL_CACHE_TTL_MS
					&& Objects.equals(baseUrl, cacheBaseUrl)
					&& Objects.equals(apiKey, cacheApiKey)) {
				return cachedModels;
			}

			try {
				List<AIModel> discovered = new ArrayList<>();

				for (Model m : client().models().list().data()) {
					String modelId = m.id();
					Set<AICapability> caps = inferOllamaCapabilities(modelId);

					// Models with no capabilities, such as an id containing embed, are left out of
					// the list entirely.
					if (caps.isEmpty()) continue;

					// Priority for Ollama
					String lower = modelId.toLowerCase();
					// Default rank. The first matching branch wins, so llama3.2-vision gets 95 and
					// qwen2.5-coder gets 85, while a plain qwen2.5 stays at 10.
					int priority = 10;

					if (lower.contains("llama3.3") || lower.contains("llama-3.3"))
						priority = 100;
					else if (lower.contains("llama3.2") || lower.contains("llama3.1"))
						priority = 95;
					else if (lower.contains("mistral") || lower.contains("nemo"))
						priority = 90;
					else if (lower.contains("qwen") && lower.contains("coder"))
						priority = 85;
					else if (lower.contains("phi3") || lower.contains("gemma"))
						priority = 70;

					discovered.add(AIModel.of(getProviderId(), modelId, modelId, priority, caps));
				}

				// Highest priority comes first. List.sort is stable, so models with equal priority
				// keep the server's order.
				discovered.sort(Comparator.comparingInt(AIModel::getPriority).reversed());

				for (AIModel model : discovered) {
					log.info("Discovered model: {} with capabilities {} and priority {}",
							model.getModelId(), model.getCapabilities(), model.getPriority());
				}

				// Stored as an unmodifiable view, so callers sharing the cached list cannot change
				// it.
				cachedModels = Collections.unmodifiableList(discovered);
				// The stamp is taken after discovery, so the five minutes run from when the list
				// was complete.
				cacheTimestamp = System.currentTimeMillis();
				cacheBaseUrl = baseUrl;
				cacheApiKey = apiKey;

				log.debug("Ollama model discovery: {} models found", discovered.size());

			} catch (Exception e) {
				log.warn("Ollama model discovery failed; returning cached list if available", e);
				// On failure an older list is kept even if it has expired or was fetched for
				// another URL. The timestamp is left alone, so the next call tries the server
				// again. Only when there is no list at all does it become empty.
				if (cachedModels == null) {
					cachedModels = Collections.emptyList();
				}
			}
		}

		return cachedModels;
	}

	/**
	 * Guesses capabilities from substrings of the lowercased id. Embedding and reranking names get
	 * none; every other name gets TEXT and CHAT. Vision-style names add VISION and common
	 * instruction-tuned families add JSON, so llava:13b gets TEXT, CHAT and VISION but no JSON.
	 */
	private static Set<AICapability> inferOllamaCapabilities(String id) {
		String l = id.toLowerCase();

		if (l.contains("embed")
				|| l.contains("minilm")
				|| l.contains("nomic")
				|| l.contains("rerank")) {
			return Collections.emptySet();
		}

		// EnumSet.of returns a mutable set, which the adds below need.
		Set<AICapability> caps = EnumSet.of(AICapability.TEXT, AICapability.CHAT);

		if (l.contains("vision")
				|| l.contains("-vl")
				|| l.contains("llava")
				|| l.contains("bakllava")
				|| l.contains("moondream")
				|| l.contains("clip")) {
			caps.add(AICapability.VISION);
		}

		if (l.contains("coder")
				|| l.contains("instruct")
				|| l.contains("qwen")
				|| l.contains("llama")
				|| l.contains("mistral")
				|| l.contains("gpt-oss")) {
			caps.add(AICapability.JSON);
		}

		return caps;
	}

	@Override
	public String generateTextResponse(AIContext ctx, Collection<AIContent> content, AIContext...additionalContexts) {
		return process(ctx, null, content, additionalContexts);
	}

	@Override
	public String generateJsonResponse(AIContext ctx, AISchema jsonSchema, Collection<AIContent> content,
									   AIContext... additionalContexts) {
		return process(ctx, jsonSchema, content, additionalContexts);
	}

	@Override
	public String generateFunctionResponse(AIContext ctx, AISchema jsonSchema, Collection<AIContent> content,
										   AIContext... additionalContexts) {
		// Function responses take the same path as JSON responses, with the schema becoming the
		// response format either way.
		return process(ctx, jsonSchema, content, additionalContexts);
	}

	/**
	 * Runs a tool-calling exchange. The model id comes from getCurrentModel, tools from
	 * automaticFunctions and handlers from responseFunctions. The message list grows by one
	 * assistant turn plus one tool reply per call until the server answers without tool calls. The
	 * text of that answer, or an empty string, is returned.
	 */
	private String process(AIContext ctx,
						   AISchema jsonSchema,
						   Collection<AIContent> content,
						   AIContext[] additionalContexts) {

		OllamaConfiguration config = configDatabase.getObject(OllamaConfiguration.class);
		String systemPrompt = buildSystemPrompt(ctx, additionalContexts);
		String modelName = getCurrentModel().getModelId();

		// Converts the registered tools once, outside the loop, so every round trip offers the
		// same set.
		var ollamaTools = toOpenAITools(automaticFunctions.get());

		// Build initial messages list
		List<ChatCompletionMessageParam> messages = new ArrayList<>();
		messages.add(ChatCompletionMessageParam.ofSystem(
				ChatCompletionSystemMessageParam.builder().content(systemPrompt).build()));
		messages.add(toUserMessage(content));

		// Agentic loop — handles function call round trips
		while (true) {
			// The whole growing message list is sent again each round, since chat completions keep
			// no conversation state between requests.
			var builder = ChatCompletionCreateParams.builder()
					.model(modelName)
					.maxTokens(config.getMaxTokens())
					.messages(messages);

			// Tools and the response format are set only when present; otherwise the request stays
			// plain.
			if (!ollamaTools.isEmpty())
				builder.tools(ollamaTools);

			if (jsonSchema != null)
				builder.responseFormat(buildResponseFormat(jsonSchema));

			ChatCompletion response = client().chat().completions().create(builder.build());
			// Token usage is counted for every round trip, not just the final answer.
			logUsage(response);

			// Only the first choice is read.
			var message = response.choices().get(0).message();

			// No tool calls — this is the final answer
			var toolCalls = message.toolCalls().orElse(List.of());
			// A reply without tool calls ends the loop. Otherwise the assistant turn carrying the
			// call ids is appended before the tool results, because each tool message must follow
			// the call it answers.
			if (toolCalls.isEmpty()) {
				return message.content().orElse("");
			}

			// Append assistant turn as param to conversation history
			messages.add(ChatCompletionMessageParam.ofAssistant(message.toParam()));

			// Execute each function call and append results
			for (var toolCall : toolCalls) {
				String fnName = toolCall.function().name();
				Map<String, Object> args = parseArgs(toolCall.function().arguments());
				// Handlers are looked up by function name. An unknown name aborts the whole
				// request with an exception instead of replying to the model.
				var handler = responseFunctions.get().get(fnName);
				if (handler == null) {
					throw new RuntimeException("No handler registered for function: " + fnName);
				}
				Object result = handler.apply(args);
				// A null handler result is sent as ok, and each reply is tied to its call by the
				// tool call id.
				messages.add(ChatCompletionMessageParam.ofTool(
						ChatCompletionToolMessageParam.builder()
								.toolCallId(toolCall.id())
								.content(Objects.toString(result, "ok"))
								.build()));
			}
		}
	}

	/**
	 * Builds the session's system prompt from the bot's instructions, followed by each context's
	 * data after a blank line. The session is given the model id that getCurrentModel returns at
	 * this moment.
	 */
	@Override
	public ChatSession initChatSession(AIChatBot bot, String history) {
		StringBuilder systemPrompt = new StringBuilder();

		if (StringUtils.isNotBlank(bot.getInstructions())) {
			systemPrompt.append(bot.getInstructions());
		}

		if (bot.getContexts() != null) {
			for (AIContext ctx : bot.getContexts()) {
				systemPrompt.append("\n\n").append(ctx.getData());
			}
		}

		return new OllamaChatSession(
				systemPrompt.toString(), history,
				getCurrentModel().getModelId(), bot.getName());
	}

	// ========== Function Call Helpers ==========

	private List<ChatCompletionTool> toOpenAITools(List<AITool> aiTools) {
		// Flattens every function of every tool into one list. Each parameter schema is reduced to
		// an object with its properties and required list, and a function without parameters gets
		// an empty object schema.
		if (aiTools == null || aiTools.isEmpty()) {
			return Collections.emptyList();
		}
		List<ChatCompletionTool> result = new ArrayList<>();
		for (AITool aiTool : aiTools) {
			for (AIFunction fn : aiTool.getFunctions()) {
				Map<String, Object> schemaMap = fn.getParameters() != null
						? toSchemaMap(fn.getParameters())
						: Map.of("type", "object", "properties", Map.of());

				var paramsBuilder = new FunctionParameters.Builder()
						.putAdditionalProperty("type", JsonValue.from("object"))
						.putAdditionalProperty("properties",
								JsonValue.from(schemaMap.getOrDefault("properties", Map.of())));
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
	 * Sends the schema as a strict JSON schema named response. The top level is always declared an
	 * object, and only its properties and required list are carried over.
	 */
	private ResponseFormatJsonSchema buildResponseFormat(AISchema schema) {
		Map<String, Object> schemaMap = toSchemaMap(schema);
		var schemaBuilder = new ResponseFormatJsonSchema.JsonSchema.Schema.Builder()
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
	 * Recursively turns an AISchema into plain maps that JsonValue.from can take. The type name is
	 * lowercased, so OBJECT becomes object. Nested properties and array items recurse, and empty
	 * property or required collections are left out.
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

	// ========== Content Helpers ==========

	private ChatCompletionMessageParam toUserMessage(Collection<AIContent> items) {
		// Collects text and binary parts from all items in order; parts that are neither are
		// skipped.
		var parts = new ArrayList<ChatCompletionContentPart>();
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
		// A lone text part is sent as a plain string. Anything else, even an empty list, goes as
		// an array of parts.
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
	 * Only image MIME types are accepted; they are inlined as a data URL such as
	 * data:image/png;base64 followed by the encoded bytes. Any other type, or a null type, throws.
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
		throw new IllegalArgumentException(
				"Unsupported binary MIME type for Ollama provider: " + mimeType
				+ ". Supported types: image/jpeg, image/png, image/gif, image/webp.");
	}

	// ========== Client Management ==========

	private OpenAIClient client() {
		OllamaConfiguration config = configDatabase.getObject(OllamaConfiguration.class);
		String baseUrl = StringUtils.stripEnd(config.getBaseUrl().stripTrailing(), "/") + "/v1";
		// A blank key is replaced by the fixed value ollama, so the client always has a key to
		// send.
		String apiKey = StringUtils.defaultIfBlank(config.getApiKey(), "ollama");
		// Double-checked rebuild: a changed URL or key, compared after normalising, replaces the
		// shared client. The second check under the lock keeps racing threads from building it
		// twice.
		if (client == null || !Objects.equals(baseUrl, lastBaseUrl) || !Objects.equals(apiKey, lastApiKey)) {
			synchronized (this) {
				if (client == null || !Objects.equals(baseUrl, lastBaseUrl) || !Objects.equals(apiKey, lastApiKey)) {
					client = OpenAIOkHttpClient.builder()
							.baseUrl(baseUrl)
							.apiKey(apiKey)
							.build();
					lastBaseUrl = baseUrl;
					lastApiKey = apiKey;
					log.info("Ollama client initialised: baseUrl={}", baseUrl);
				}
			}
		}
		return client;
	}

	// ========== Helpers ==========

	private String buildSystemPrompt(AIContext ctx, AIContext[] additionalContexts) {
		// The primary context's data comes first without a header; each additional context follows
		// after a blank line.
		StringBuilder sb = new StringBuilder(ctx.getData());
		for (AIContext additional : additionalContexts) {
			sb.append("\n\n").append(wrapContext(additional));
		}
		return sb.toString();
	}

	/**
	 * Temporary contexts pass their data through as is; others are prefixed with a header giving
	 * their name and identifier.
	 */
	private String wrapContext(AIContext ctx) {
		if (ctx.temporary) {
			return ctx.getData();
		}
		return "Document Name: " + ctx.getName() + "\n"
				+ "Document Identifier: " + ctx.getUuid() + "\n\n"
				+ ctx.getData();
	}

	/**
	 * Parses the tool call's argument string into a map. Invalid JSON fails the request, with the
	 * raw text in the message.
	 */
	private Map<String, Object> parseArgs(String json) {
		try {
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			throw new RuntimeException("Failed to parse function arguments as JSON: " + json, e);
		}
	}

	private void logUsage(ChatCompletion response) {
		// Nothing is logged when the response carries no usage. The long counts are narrowed to
		// int for the usage service.
		response.usage().ifPresent(usage -> {
			long input = usage.promptTokens();
			long output = usage.completionTokens();
			long total = usage.totalTokens();
			usageService.log((int) total, new String[]{USAGE_AI_TOTAL_TOKENS});
			usageService.log((int) input, new String[]{USAGE_AI_INPUT_TOKENS});
			usageService.log((int) output, new String[]{USAGE_AI_OUTPUT_TOKENS});
		});
	}

	// ========== Chat Session ==========

	private class OllamaChatSession extends ChatSession {

		/**
		 * The prompt built by initChatSession, kept apart from history until the first message is
		 * sent.
		 */
		final String systemPrompt;
		/**
		 * The full conversation in request form; once the system message is added, it stays at
		 * index zero.
		 */
		final List<ChatCompletionMessageParam> history = new ArrayList<>();

		/**
		 * Restores earlier turns from a JSON list of AIChatMessage. Role model becomes an
		 * assistant message and any other role a user message, so the restored history never holds
		 * a system message.
		 */
		OllamaChatSession(String systemPrompt, String history, String modelName, String botName) {
			super(modelName, botName);
			this.systemPrompt = systemPrompt;

			if (StringUtils.isNotBlank(history)) {
				List<AIChatMessage> frameworkHistory = new Gson().fromJson(history,
						new TypeToken<List<AIChatMessage>>(){}.getType());
				this.history.addAll(frameworkHistory.stream()
						.map(m -> {
							if ("model".equals(m.getRole())) {
								return ChatCompletionMessageParam.ofAssistant(
										ChatCompletionAssistantMessageParam.builder()
												.content(m.getText())
												.build());
							} else {
								return ChatCompletionMessageParam.ofUser(
										ChatCompletionUserMessageParam.builder()
												.content(m.getText())
												.build());
							}
						}).collect(Collectors.toList()));
			}
		}

		@Override
		public void sendMessage(String prompt, ChatSessionCallback callback, AIContent... additionalContent) {
			// Start and complete always come as a pair, because completion runs in finally even
			// when the request throws. onMessage is reached only on success.
			callback.onOperationStart();
			try {
				OllamaConfiguration config = configDatabase.getObject(OllamaConfiguration.class);
				// The system prompt is put first whenever the history does not already hold it,
				// including for a session restored with earlier turns.
				if (StringUtils.isNotBlank(systemPrompt) && history.stream().noneMatch(m -> m.system().isPresent())) {
					history.add(0, ChatCompletionMessageParam.ofSystem(
							ChatCompletionSystemMessageParam.builder()
									.content(systemPrompt)
									.build()));
				}

				// The prompt text comes first, followed by any extra content such as images, all
				// in one user turn.
				var items = new ArrayList<AIContent>(List.of(AIContent.fromText(prompt)));
				Collections.addAll(items, additionalContent);
				// The user turn is added before the request, so it stays in history even if the
				// request throws.
				history.add(toUserMessage(items));

				// Chat requests carry no tools or response format, only the history and the token
				// limit.
				ChatCompletionCreateParams params = ChatCompletionCreateParams.builder()
						.model(getModelName())
						.maxTokens(config.getMaxTokens())
						.messages(history)
						.build();

				ChatCompletion response = client().chat().completions().create(params);
				logUsage(response);

				var message = response.choices().get(0).message();
				String text = message.content().orElse("");

				// Only the reply text is stored back as the assistant turn, which lets getHistory
				// read it as plain text.
				history.add(ChatCompletionMessageParam.ofAssistant(
						ChatCompletionAssistantMessageParam.builder()
								.content(text)
								.build()));

				callback.onMessage(text);
			} finally {
				callback.onOperationComplete();
			}
		}

		@Override
		public List<AIChatMessage> getHistory() {
			// Converts the history back to the form the constructor accepts. System messages are
			// dropped and assistant turns become role model. User turns keep their text, with
			// array parts joined by newlines and images left out. Any other message becomes role
			// unknown with empty text.
			return history.stream()
					.filter(m -> !m.system().isPresent())
					.map(m -> {
						if (m.assistant().isPresent()) {
							var assistantMsg = m.assistant().get();
							String text = assistantMsg.content().get().asText();
							if (text == null) {
								text = "";
							}
							return AIChatMessage.of("model", text);
						} else if (m.user().isPresent()) {
							var userMsg = m.user().get();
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
					})
					.collect(Collectors.toList());
		}
	}
}
