/*
 * Plugin entry point that passes its PF4J wrapper to the Spring-based plugin base.
 */
package com.elvevik.plugins.digitalocean;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class DOPlugin extends AbstractSpringPlugin {

	public DOPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
