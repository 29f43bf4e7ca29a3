/*
 * PF4J plugin entry point that hands its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.authentication.email;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class EmailAuthenticationPlugin extends AbstractSpringPlugin {

	public EmailAuthenticationPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
