/*
 * Plugin entry point that passes its wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.authentication.code;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class CodeAuthenticationPlugin extends AbstractSpringPlugin {

	public CodeAuthenticationPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
