/*
 * Plugin entry class that passes the PF4J plugin wrapper to its Spring-based superclass.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class ExpensePlugin extends AbstractSpringPlugin {

	public ExpensePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
