package com.elvevik.plugins.ai;

import com.elvevik.plugins.ai.chat.AIChatBot;
import com.elvevik.plugins.ai.chat.ChatSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.pf4j.ExtensionPoint;

/**
 * Do not use directly, use the {@link AIService} as this is just a
 * contract for all AI providers. This is producers of AI functionality
 */
public interface AI extends ExtensionPoint {

	String getProviderId();
	
	/*
	 * Generate a response containing JSON based on the schema.
	 */
	String generateJsonResponse(AIContext systemContext, AISchema responseSchema, Collection<AIContent> contents, AIContext... contexts);
	
	/*
	 * Generate a text based or TEXT/* based response, depending on the model
	 */
	String generateTextResponse(AIContext systemContext, Collection<AIContent> contents, AIContext... contexts);
	
	/*
	 * Adds a list of functions that will automatically be made available as tools to the AI. Passed functions
	 * must match names with the contained functions in the tools. Once {@link #tearDown()} is called, these will
	 * be no longer usable.
	 */
	default void addAutomaticFunctions(Collection<AITool> tools, Map<String, Function<Map<String, Object>, Object>> localFunctions) {
		// Tools and their local functions are kept in static per-thread holders shared by every
		// provider. Registrations made on one thread are not seen by other threads, and they stay
		// until tearDown runs on the same thread.
		ThreadLocal<List<AITool>> functionsHolder = AI.automaticFunctions;
		functionsHolder.get().addAll(tools);
		
		ThreadLocal<Map<String, Function<Map<String, Object>, Object>>> responseFunctionsHolder = AI.responseFunctions;
		responseFunctionsHolder.get().putAll(localFunctions);
	}
	
	/*
	 * Adds a function that will automatically be made available as tools to the AI. Once {@link #tearDown()} is called, these will
	 * be no longer usable.
	 */
	default void addAutomaticFunction(AITool tool, String functionName, Function<Map<String, Object>, Object> localFunction) {
		ThreadLocal<List<AITool>> functionsHolder = AI.automaticFunctions;
		functionsHolder.get().add(tool);
		
		ThreadLocal<Map<String, Function<Map<String, Object>, Object>>> responseFunctionsHolder = AI.responseFunctions;
		responseFunctionsHolder.get().put(functionName, localFunction);
	}
	
	/*
	 * Request that the AI system cleans itself up, clearing the automatic functions and the
	 * current model for this thread.
	 */
	default void tearDown() {
		ThreadLocal<List<AITool>> functionsHolder = AI.automaticFunctions;
		functionsHolder.get().clear();
		
		ThreadLocal<Map<String, Function<Map<String, Object>, Object>>> responseFunctionsHolder = AI.responseFunctions;
		responseFunctionsHolder.get().clear();
		// The current model is cleared along with the tools, so the next request on this thread
		// uses the default model unless setCurrentModel is called again.
		AI.currentModel.remove();
	}
	
	/*
	 * Send one or more functions to the AI provider as part of the request, along with all of the required context
	 * and prompts. Response will be a text or JSON payload to invoke one or more of the provided functions
	 * to satisfy the request, which can then be executed, as well as provide additional context back to
	 * the model to generate a reply.
	 */
	String generateFunctionResponse(AIContext systemContext, AISchema schema, Collection<AIContent> contents,
			AIContext... contexts);

	ChatSession initChatSession(AIChatBot aiChatBot, String history);

	List<AIModel> getAvailableModels();

	/**
	 * A null or empty required set means no filtering. Otherwise a model is kept only if it has
	 * every required capability.
	 */
	default List<AIModel> getModelsByCapabilities(Set<AICapability> required) {
		if(required == null || required.isEmpty()) {
            return getAvailableModels();
        }
		return getAvailableModels().stream().filter(m -> m.supports(required)).collect(Collectors.toList());
	}

	/**
	 * Picks the model with the highest priority value. Throws IllegalStateException when the
	 * provider lists no models.
	 */
	default AIModel getDefaultModel() {
		return getAvailableModels().stream()
                .max(Comparator.comparingInt(AIModel::getPriority))
                .orElseThrow(() -> new IllegalStateException("No models available for provider: " + getProviderId()));
	}

	/**
	 * Model chosen for the current thread. tearDown clears it.
	 */
	public static final ThreadLocal<AIModel> currentModel = new ThreadLocal<>();
	public static final ThreadLocal<List<AITool>> automaticFunctions = ThreadLocal.withInitial(ArrayList::new);
	public static final ThreadLocal<Map<String, Function<Map<String, Object>, Object>>> responseFunctions = ThreadLocal.withInitial(HashMap::new);

	/**
	 * The thread's model is used only if it belongs to this provider. A model chosen for another
	 * provider falls back to this provider's default instead of being sent here.
	 */
	default AIModel getCurrentModel() {
		if(currentModel.get() != null) {
			AIModel chat = currentModel.get();
			if(chat.getProviderId().equals(getProviderId())) {
				return chat;
			}
		}
		return getDefaultModel();
	}

	default void setCurrentModel(AIModel model) {
		AI.currentModel.set(model);
	}

	/**
	 * Check that we can get a list of models
	 */
	default boolean verifyConnection() {
		// Any exception while listing models counts as a failed connection, and so does an empty
		// list.
		try {
			return !getAvailableModels().isEmpty();
		} catch(Exception e) {
			return false;
		}
	}


}
