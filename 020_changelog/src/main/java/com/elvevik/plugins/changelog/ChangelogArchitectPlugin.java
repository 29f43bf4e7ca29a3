package com.elvevik.plugins.changelog;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;

/**
 * Plugin entry point for the Changelog Architect product. Hosts the
 * plugin's Spring application context.
 */
public class ChangelogArchitectPlugin extends AbstractSpringPlugin {

	public ChangelogArchitectPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Returns the context built by the base class unchanged.
	 */
	@Override
	protected ApplicationContext createApplicationContext() {
		return super.createApplicationContext();
	}
}
