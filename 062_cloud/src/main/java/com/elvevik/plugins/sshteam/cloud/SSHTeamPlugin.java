/*
 * Serves as the plugin entry point, passing the wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.sshteam.cloud;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SSHTeamPlugin extends AbstractSpringPlugin {

	public SSHTeamPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
	
}
