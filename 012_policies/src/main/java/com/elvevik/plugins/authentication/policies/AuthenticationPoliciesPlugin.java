/*
 * Plugin entry class that hands its plugin wrapper to the Spring plugin base class.
 */
package com.elvevik.plugins.authentication.policies;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class AuthenticationPoliciesPlugin extends AbstractSpringPlugin {

	public AuthenticationPoliciesPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
