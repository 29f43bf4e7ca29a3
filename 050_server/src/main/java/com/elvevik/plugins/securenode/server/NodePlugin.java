/*
 * Plugin entry class that passes its plugin wrapper to the Spring-based plugin base class and adds
 * nothing else.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class NodePlugin extends AbstractSpringPlugin {

	public NodePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
