/*
 * Plugin entry point that passes the PF4J wrapper to the Spring-backed plugin base.
 */
package com.elvevik.plugins.winlogin;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class WinloginPlugin extends AbstractSpringPlugin {

	public WinloginPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
