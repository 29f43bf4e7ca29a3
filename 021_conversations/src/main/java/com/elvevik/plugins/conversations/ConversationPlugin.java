/*
 * Plugin entry point that passes the plugin wrapper to AbstractSpringPlugin unchanged.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class ConversationPlugin extends AbstractSpringPlugin {

	public ConversationPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
