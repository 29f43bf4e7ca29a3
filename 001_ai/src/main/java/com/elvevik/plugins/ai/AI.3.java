/*
 * Declares a PF4J extension point for pluggable AI backends, which report their provider, register
 * tools, build a Gen AI content config and return JSON or text responses from contexts.
 */
package com.elvevik.plugins.ai;

import com.google.genai.types.Content;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.Schema;
import com.google.genai.types.Tool;

import java.util.Collection;

import org.pf4j.ExtensionPoint;

public interface AI extends ExtensionPoint {

	AIProvider getProvider();
	
	/**
	 * The trailing contexts are varargs, so callers may pass none after the system context.
	 */
	String generateJsonResponse(AIContext systemContext, Schema responseSchema, Collection<Content> additionalContent, AIContext... additionalContext);
	
	String generateTextResponse(AIContext systemContext, Collection<Content> additionalContent, AIContext... additionalContext);
	
	void tearDown();
	
	void addAutomaticFunction(Tool tool);
	
	GenerateContentConfig generateConfig(AIContext ctx, Schema schema, String mimeType, Collection<Content> additionalContent, AIContext... additionalContexts);
}
