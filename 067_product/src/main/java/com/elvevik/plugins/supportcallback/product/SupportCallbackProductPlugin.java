/*
 * Plugin entry class built with pf4j's PluginWrapper, which it passes to AbstractSpringPlugin
 * without adding any behaviour.
 */
package com.elvevik.plugins.supportcallback.product;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SupportCallbackProductPlugin extends AbstractSpringPlugin {

	public SupportCallbackProductPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
	
}
