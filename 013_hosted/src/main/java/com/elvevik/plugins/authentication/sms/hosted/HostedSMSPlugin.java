/*
 * Plugin entry class that passes its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.authentication.sms.hosted;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class HostedSMSPlugin extends AbstractSpringPlugin {

	public HostedSMSPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
