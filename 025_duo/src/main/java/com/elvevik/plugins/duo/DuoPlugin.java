/*
 * Plugin entry point; it only passes its PF4J wrapper to AbstractSpringPlugin.
 */
package com.elvevik.plugins.duo;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class DuoPlugin extends AbstractSpringPlugin {

    public DuoPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
