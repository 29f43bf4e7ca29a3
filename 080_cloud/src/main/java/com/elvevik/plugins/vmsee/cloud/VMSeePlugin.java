/*
 * Plugin entry point that only passes its PF4J wrapper on to the Spring-based base class.
 */
package com.elvevik.plugins.vmsee.cloud;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class VMSeePlugin extends AbstractSpringPlugin {

	
	public VMSeePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
