/*
 * Plugin entry point, passing its PF4J wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.sfx.amazon;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AmazonPlugin extends AbstractSpringPlugin {

	public AmazonPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
