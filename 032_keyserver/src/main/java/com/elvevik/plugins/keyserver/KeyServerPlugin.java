/*
 * Plugin entry point; it passes its wrapper to the Spring-based base class and adds nothing else.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class KeyServerPlugin extends AbstractSpringPlugin {

	public KeyServerPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
