/*
 * Plugin entry class that passes its PF4J wrapper to the Spring-based plugin base class and adds
 * no behaviour of its own.
 */
package com.elvevik.plugins.securenode.product;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class ProductPlugin extends AbstractSpringPlugin {
	
	public ProductPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
