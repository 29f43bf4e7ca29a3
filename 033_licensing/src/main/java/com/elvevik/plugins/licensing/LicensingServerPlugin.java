/*
 * Plugin entry point that hands its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class LicensingServerPlugin extends AbstractSpringPlugin {

	public LicensingServerPlugin(PluginWrapper wrapper) {
		super(wrapper);
		
	}

}
