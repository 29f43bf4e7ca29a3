package com.elvevik.plugins.ai;

/*
 * Used to define the list of possible capabilities an individual model supports.
 * This allows configuration of a set of required capabilities for any
 * particular model.
 */
public enum AICapability {
	
	/*
	 * General text generation, for instance for documents or descriptions
	 */
	TEXT,
	
	/*
	 * Text but attuned for chat type interactions
	 */
	CHAT,
	
	/*
	 * Generates response in JSON. This is most likely the {@link AIService#generateJsonResponse(AIContext, java.util.Collection, AISchema, AIContext...)} method
	 */
	JSON,
	
	/*
	 * Image related capability
	 */
	VISION,
	
	/*
	 * The AI model is a live voice implementation
	 */
	LIVE

}
