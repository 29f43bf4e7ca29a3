/*
 * Plugin entry class; its constructor only passes the wrapper up to AbstractSpringPlugin.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class OllamaAIPlugin extends AbstractSpringPlugin {

	public OllamaAIPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
