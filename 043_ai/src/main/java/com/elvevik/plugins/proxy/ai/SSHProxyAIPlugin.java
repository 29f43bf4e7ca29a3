/*
 * Plugin entry class that hands its plugin wrapper to the Spring-based plugin base.
 */
package com.elvevik.plugins.proxy.ai;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SSHProxyAIPlugin extends AbstractSpringPlugin {

	public SSHProxyAIPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
