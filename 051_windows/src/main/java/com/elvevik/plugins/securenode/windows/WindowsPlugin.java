/*
 * Plugin entry class; all behaviour comes from the Spring-aware base class.
 */
package com.elvevik.plugins.securenode.windows;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class WindowsPlugin extends AbstractSpringPlugin {

    public WindowsPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
