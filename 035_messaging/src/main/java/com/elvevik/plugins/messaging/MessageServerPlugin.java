/*
 * Plugin entry point that only hands its PluginWrapper to the Spring-based base class.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class MessageServerPlugin extends AbstractSpringPlugin {

	public MessageServerPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
