/*
 * Plugin entry point that hands the PF4J plugin wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.crm;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class CRMPlugin extends AbstractSpringPlugin {

	public CRMPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
