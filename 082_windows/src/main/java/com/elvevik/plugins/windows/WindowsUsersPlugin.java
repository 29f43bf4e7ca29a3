/*
 * Passes the PF4J wrapper to the Spring-backed plugin base and adds nothing of its own.
 */
package com.elvevik.plugins.windows;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class WindowsUsersPlugin extends AbstractSpringPlugin {

	public WindowsUsersPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
