/*
 * Plugin entry point that passes its PluginWrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class OrderPlugin extends AbstractSpringPlugin {

	public OrderPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
	
}
