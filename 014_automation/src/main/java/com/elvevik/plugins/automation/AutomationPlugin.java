/*
 * Plugin entry point that passes the PF4J wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AutomationPlugin extends AbstractSpringPlugin {

	public AutomationPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
