/*
 * PF4J plugin entry class for the IP reflector; it adds nothing beyond AbstractSpringPlugin.
 */
package com.elvevik.plugins.ipreflector;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class IpReflectorPlugin extends AbstractSpringPlugin {

	/**
	 * PF4J creates the plugin through this wrapper-taking constructor.
	 */
	public IpReflectorPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
