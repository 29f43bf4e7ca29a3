/*
 * Plugin entry point that hands its lifecycle to the Spring-based plugin base class.
 */
package com.elvevik.plugins.breach;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class BreachPlugin extends AbstractSpringPlugin {

	public BreachPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
