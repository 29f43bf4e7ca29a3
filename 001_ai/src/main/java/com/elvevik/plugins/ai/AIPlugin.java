/*
 * Plugin entry class that passes its plugin wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AIPlugin extends AbstractSpringPlugin {
	
	public AIPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
