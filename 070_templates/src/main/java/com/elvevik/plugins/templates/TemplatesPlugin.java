/*
 * Plugin entry point that passes its PF4J wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.templates;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class TemplatesPlugin extends AbstractSpringPlugin {

	public TemplatesPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
