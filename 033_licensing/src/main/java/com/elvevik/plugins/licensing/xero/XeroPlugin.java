/*
 * Plugin entry point that hands its wrapper to the Spring plugin base class.
 */
package com.elvevik.plugins.licensing.xero;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class XeroPlugin extends AbstractSpringPlugin {

	public XeroPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
	

}
