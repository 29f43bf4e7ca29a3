package com.elvevik.plugins.ai;

import com.elvevik.plugins.ai.chat.AIChatBot;
import com.elvevik.plugins.ai.chat.ChatSession;
import com.google.genai.types.Content;
import com.google.genai.types.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Interface for all AI operations.
 */
public interface AIService {
	
	/**
	 * Fixed UUID of the built-in search-generation context that each tenant creates. Lookups by
	 * this id always find the same record.
	 */
	public static final String CONTEXT_SEARCH_GENERATION = "b062e510-e3c9-47d2-a224-5b9540c3d647";
	
	/*
	 * Generate a text response.
	 */
	String generateTextResponse(AIContext systemContext, Collection<AIContent> contents, AIContext... contexts);
	
	/*
	 * Generate a JSON response based on the schema, using the system context and contents
	 * along with any extra contexts.
	 */
	String generateJsonResponse(AIContext systemContext, Collection<AIContent> contents, AISchema schema, AIContext... contexts);
	
	/*
	 * As above, but appends additional text to the system context at runtime for only that request.
	 * This can be useful when the schema contains the logic required to process the request and if
	 * there is more than one schema, some context of that schema may be required in the prompt.
	 */
	String generateJsonResponse(AIContext systemContext, String additionalSystemContext, Collection<AIContent> contents, AISchema schema, AIContext... contexts);

	/*
	 * The form taking Gemini contents and schema: each text or inline data part becomes an
	 * AIContent, the schema an AISchema.
	 */
	default String generateJsonResponse(AIContext systemContext, List<Content> contents, Schema schema, AIContext... contexts) {
		var converted = new ArrayList<AIContent>();
		for(var content : contents) {
			for(var part : content.parts().orElse(List.of())) {
				if(part.text().isPresent()) {
					converted.add(AIContent.fromText(part.text().get()));
				} else if(part.inlineData().flatMap(b -> b.data()).isPresent()) {
					converted.add(AIContent.fromBinaryData(part.inlineData().get().data().get(), part.inlineData().get().mimeType().orElse(null)));
				}
			}
		}
		return generateJsonResponse(systemContext, converted, toSchema(schema), contexts);
	}

	private static AISchema toSchema(Schema schema) {
		var builder = AISchema.builder().type(AISchemaType.valueOf(schema.type().orElseThrow().knownEnum().name()));
		schema.description().ifPresent(builder::description);
		var properties = new LinkedHashMap<String, AISchema>();
		schema.properties().orElse(Map.of()).forEach((name, property) -> properties.put(name, toSchema(property)));
		builder.properties(properties);
		schema.required().ifPresent(builder::required);
		schema.items().ifPresent(items -> builder.items(toSchema(items)));
		return builder.build();
	}

	/**
	 * Adds a list of functions that will automatically be made available as tools to the AI. Passed functions
	 * must match names with the contained functions in the tools. Once the next request completes, these will
	 * be no longer usable.
	 */
	void addAutomaticFunctions(Collection<AITool> tools, Map<String, Function<Map<String, Object>, Object>> localFunctions);

	/*
	 * Adds a function that will automatically be made available as tools to the AI. Once the next request completes, these will
	 * be no longer usable.
	 */
	void addAutomaticFunction(AITool tool, String functionName, Function<Map<String, Object>, Object> localFunction);

	/**
	 * Models from every provider that have all required capabilities. A null or empty set returns
	 * all models.
	 */
	List<AIModel> getAllModels(Set<AICapability> required);

	/**
	 * Starts a chat session for the bot with the selected provider, passing the history string on
	 * unchanged.
	 */
	ChatSession initiateChatSession(AIChatBot bot, String history);

	/**
	 * Returns the model id of the selected provider's current model.
	 */
	String getDefaultModelName();
}
