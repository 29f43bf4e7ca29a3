/*
 * Plugin entry point that passes the pf4j wrapper to the Spring-based plugin base.
 */
package com.elvevik.plugins.sshteam;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SSHTeamPlugin extends AbstractSpringPlugin {

	public SSHTeamPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
