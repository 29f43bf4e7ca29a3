/*
 * PF4J plugin entry point that only passes its wrapper to the Spring plugin base class.
 */
package com.elvevik.plugins.sshproxy;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SSHProxyPlugin extends AbstractSpringPlugin {

	public SSHProxyPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
