/*
 * Plugin entry class that only hands its PluginWrapper to AbstractSpringPlugin and adds no
 * behavior of its own.
 */
package com.elvevik.plugins.builtin;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class BuiltinUsersPlugin extends AbstractSpringPlugin {

	public BuiltinUsersPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
