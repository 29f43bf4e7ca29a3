/*
 * Plugin entry class for the subscriptions module; it only passes the pf4j PluginWrapper to
 * AbstractSpringPlugin.
 */
package com.elvevik.plugins.subscriptions;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class SubscriptionPlugin extends AbstractSpringPlugin {

	public SubscriptionPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
