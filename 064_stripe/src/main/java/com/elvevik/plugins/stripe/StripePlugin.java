/*
 * Plugin entry point that passes its wrapper to the Spring plugin base class.
 */
package com.elvevik.plugins.stripe;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class StripePlugin extends AbstractSpringPlugin {

	public StripePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
