/*
 * Stand-in for the platform that loads these plug-ins: the base of every plug-in entry class. All
 * plug-ins share the program's one application context.
 */
package com.elvevik.api.spring;

import com.elvevik.api.app.App;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;

public abstract class AbstractSpringPlugin extends Plugin {

	private ApplicationContext applicationContext;

	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	public final ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			applicationContext = createApplicationContext();
		}
		return applicationContext;
	}

	protected ApplicationContext createApplicationContext() {
		return App.context();
	}

	@Override
	public void start() {
		getApplicationContext();
	}
}
