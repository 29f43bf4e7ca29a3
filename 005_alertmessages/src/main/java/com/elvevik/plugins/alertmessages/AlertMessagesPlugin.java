/*
 * Plugin entry point that passes its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.alertmessages;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AlertMessagesPlugin extends AbstractSpringPlugin {

	public AlertMessagesPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
