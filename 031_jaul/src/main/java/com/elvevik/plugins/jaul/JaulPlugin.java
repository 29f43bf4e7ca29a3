/*
 * Plugin entry point that passes its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.jaul;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class JaulPlugin extends AbstractSpringPlugin {

	public JaulPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
