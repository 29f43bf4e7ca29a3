/*
 * Declares a PF4J extension point that plugins implement to produce text or schema-shaped JSON
 * replies from Google GenAI content and contexts, register tools, and release resources.
 */
package com.elvevik.plugins.ai;

import com.google.genai.types.Content;
import com.google.genai.types.Schema;
import com.google.genai.types.Tool;

import java.util.Collection;

import org.pf4j.ExtensionPoint;

public interface AI extends ExtensionPoint {

	AIProvider getProvider();
	
	String generateJsonResponse(AIContext systemContext, Schema schema, Collection<Content> contents,
			AIContext... contexts);

	String generateTextResponse(AIContext systemContext, Collection<Content> contents, AIContext... contexts);

	void addAutomaticFunction(Tool tool);

	void tearDown();

}
