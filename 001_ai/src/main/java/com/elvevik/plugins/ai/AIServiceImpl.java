/*
 * Spring service that routes each AIService call to one AI provider and clears that provider's
 * per-thread state afterwards. Providers are found lazily from the application's AI beans, kept
 * only if verifyConnection succeeds, and keyed by provider id. Each generate or chat call picks a
 * provider through getAI and delegates to it, then a finally block removes the preferred model and
 * calls tearDown. Because of this, automatic functions and the current model last for a single
 * request on the calling thread, and tools must be added before the call that should use them, on
 * the same thread.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.plugins.ai.chat.AIChatBot;
import com.elvevik.plugins.ai.chat.ChatSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIServiceImpl extends AuthenticatedService implements AIService, TenantAware {

	@Autowired
	private AIContextService contextService;
	
	@Autowired
	private EventService eventService;
	
	/**
	 * Keyed by provider id. Once it holds any provider it is not rebuilt, so a provider that
	 * failed verifyConnection stays excluded; while the cache is empty, discovery is retried on
	 * each call.
	 */
	Map<String,AI> aiCache = new HashMap<>();
	
	/**
	 * Holds a "provider/model" string for the current thread; every generate and chat method
	 * removes it when it finishes, so it applies to one request.
	 */
	ThreadLocal<String> preferredModel = new ThreadLocal<>();
	
	public void setPreferredModel(String preferredModel) {
		this.preferredModel.set(preferredModel);
	}
	
	/**
	 * Selection order, with providers "a" and "b": a preferred model "b/x" picks "b"; otherwise a
	 * system property elvevik.ai.provider of "a" picks "a"; otherwise the provider with id
	 * "default"; otherwise whichever cached provider the map yields first.
	 */
	private AI getAI() {
		rebuildCache();
		
		// If there no AI providers configured, then nothing else to do
		if(preferredModel.get() == null && aiCache.size() == 0) {
			// Only reached when no preferred model is set; with one set and no providers, the
			// final IllegalStateException is thrown instead, naming the preferred provider.
			throw new IllegalArgumentException("There are no AI providers configured!");
		}
		
		AI ai = null; 
		String providerId = "default";
		
		var preferredProviderId = System.getProperty("elvevik.ai.provider");
		
		// A preferred model ("provider/model") takes precedence over the system property
		if(preferredModel.get() != null) {
			// Only the text before the first slash is used here; the model part is not passed on
			// to the provider by this method.
			providerId = StringUtils.substringBefore(preferredModel.get(), "/");
			ai = aiCache.get(providerId);
		} else if(preferredProviderId != null) {
			for(var a : aiCache.values()) {
				if(a.getProviderId().equals(preferredProviderId)) {
					ai = a;
					break;
				}
			}
		} 
		
		// If no AI via preferred config then see if we have one
		if(ai == null) {
			// After a preferred model this repeats the same failed lookup, and after the
			// system-property path it tries the "default" id.
			ai = aiCache.get(providerId);
		}
		
		if(ai != null) {
			return ai;
		}
		
		if(aiCache.size() > 0) {
			return aiCache.values().iterator().next();
		}
		
		throw new IllegalStateException("Missing extension for AI provider " + providerId);
	}
	
	/**
	 * Synchronized so that two threads finding the cache empty do not scan the beans at the same
	 * time; if no provider passes verifyConnection, the scan repeats on the next call.
	 */
	private synchronized void rebuildCache() {
		if(aiCache.isEmpty()) {
			for(var ai : ApplicationServiceImpl.getInstance().getBeans(AI.class)) {
				if(ai.verifyConnection()) {
					aiCache.put(ai.getProviderId(), ai);
				}
			}
		}
	}
	
	@Override
	public void addAutomaticFunctions(Collection<AITool> tools, Map<String, Function<Map<String, Object>, Object>> localFunctions) {
		getAI().addAutomaticFunctions(tools, localFunctions);
	}
	
	@Override
	public void addAutomaticFunction(AITool tool, String functionName, Function<Map<String, Object>, Object> localFunction) {
		getAI().addAutomaticFunction(tool, functionName, localFunction);
	}

	@Override
	public String generateTextResponse(AIContext systemContext, Collection<AIContent> content, AIContext... aiContexts) {
		
		var ai = getAI();
	
		try {
			return ai.generateTextResponse(systemContext, content, aiContexts); 
		} 
		finally {
			preferredModel.remove();
			ai.tearDown();
		}
	}

	@Override
	public String generateJsonResponse(AIContext systemContext, String additionalSystemContext,
			Collection<AIContent> content, AISchema schema, AIContext... aiContexts) {
		
		var ai = getAI();
	
		try {
			// Builds a one-off context that joins the stored text and the extra text with a blank
			// line, so "Be brief" and "Use schema A" become "Be brief\n\nUse schema A"; a null
			// extra text is appended as "null".
			return ai.generateJsonResponse(AIContext.temporary(systemContext.getData() + "\n\n" + additionalSystemContext, "text/plain"), schema, content, aiContexts);
		} 
		finally {
			preferredModel.remove();
			ai.tearDown();
		}
	}
	
	@Override
	public String generateJsonResponse(AIContext systemContext, Collection<AIContent> content, AISchema schema, AIContext... aiContexts) {
		var ai = getAI();
	
		try {
			return ai.generateJsonResponse(systemContext, schema, content, aiContexts); 
		} 
		finally {
			preferredModel.remove();
			ai.tearDown();
		}
	}

	@Override
	public ChatSession initiateChatSession(AIChatBot bot, String history) {
		var ai = getAI();
	
		try {
			// tearDown clears this thread's automatic functions and current model once the session
			// has been created, not when the chat ends.
			return ai.initChatSession(bot, history); 
		} 
		finally {
			preferredModel.remove();
			ai.tearDown();
		}
		
	}

	@Override
	public List<AIModel> getAllModels(Set<AICapability> required) {
        // Unlike getAI, this queries every AI bean, including ones that failed verifyConnection,
        // and concatenates their matching models in bean order; if one provider throws, the whole
        // call throws.
        List<AIModel> result = new ArrayList<>();
        for (AI ai : ApplicationServiceImpl.getInstance().getBeans(AI.class)) {
            result.addAll(ai.getModelsByCapabilities(required));
        }
        return result;
	}

	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		// The fixed CONTEXT_SEARCH_GENERATION UUID gives this system context the same id in every
		// tenant.
		contextService.createIfNotExisting(AIContext.from(CONTEXT_SEARCH_GENERATION, "Search: Inteligent Search",
				"""
				You will be processing a user search statement and generating JSON document using the attached schema to create a set of search criteria. Each search field represents a field in a database collection, and includes the type of comparision required and the value. You will be supplied with the table field definitions, their names and types.
				""",
				"text/plain", true));

	}

	@Override
	public String getDefaultModelName() {
		// Chooses the provider as getAI does but does not clear preferredModel afterwards. It
		// returns the thread's current model if that model belongs to this provider, and otherwise
		// the provider's highest-priority model.
		return getAI().getCurrentModel().getModelId();
	}

}
