/*
 * Plugin entry point that hands its wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.sfx.server;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SFXPlugin extends AbstractSpringPlugin {

	public SFXPlugin(PluginWrapper wrapper) {
		super(wrapper);		
	}

}
