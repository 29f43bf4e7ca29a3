/*
 * Plugin entry class that passes its wrapper to the Spring plugin base and adds nothing else.
 */
package com.elvevik.plugins.manager;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class PluginManagerPlugin extends AbstractSpringPlugin {

	public PluginManagerPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}


}
