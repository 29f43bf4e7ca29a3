/*
 * Plugin entry point that passes its PF4J wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.auth.ai;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AIAuthenticationPlugin extends AbstractSpringPlugin {

	public AIAuthenticationPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
