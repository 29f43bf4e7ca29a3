/*
 * Plugin entry point that hands the PF4J plugin wrapper to the Spring-backed plugin base class.
 */
package com.elvevik.plugins.authentication.phone;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class PhoneAuthenticationPlugin extends AbstractSpringPlugin {

	public PhoneAuthenticationPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
