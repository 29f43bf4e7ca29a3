/*
 * Plugin entry point that only passes its PF4J wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.verification.phone;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class PhoneAuthenticationPlugin extends AbstractSpringPlugin {

	
	public PhoneAuthenticationPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
