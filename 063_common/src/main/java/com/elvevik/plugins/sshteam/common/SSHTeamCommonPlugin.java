/*
 * Plugin entry class that only passes its PF4J wrapper to the AbstractSpringPlugin constructor.
 */
package com.elvevik.plugins.sshteam.common;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SSHTeamCommonPlugin extends AbstractSpringPlugin {

	public SSHTeamCommonPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
