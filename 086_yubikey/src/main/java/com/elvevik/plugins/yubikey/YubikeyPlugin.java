/*
 * Plugin entry point that passes its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class YubikeyPlugin extends AbstractSpringPlugin {

	public YubikeyPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
