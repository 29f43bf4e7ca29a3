/*
 * Plugin entry class that hands its wrapper to the Spring-based plugin base.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class BrandingPlugin extends AbstractSpringPlugin {

	public BrandingPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
	
	
}
