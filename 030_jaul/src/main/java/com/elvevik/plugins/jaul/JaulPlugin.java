/*
 * Stops the plugin by fetching JaulService from its Spring context and shutting down that
 * service's update scheduler, which is skipped when still null because startup never ran.
 */
package com.elvevik.plugins.jaul;

import com.elvevik.api.spring.AbstractSpringPlugin;

import java.util.concurrent.ScheduledExecutorService;

import org.pf4j.PluginWrapper;

public class JaulPlugin extends AbstractSpringPlugin {

	public JaulPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	@Override
	public void stop() {
		JaulService jaulService = getApplicationContext().getBean(JaulService.class);
		ScheduledExecutorService sched = jaulService.getScheduler();
		if (sched != null)
			sched.shutdown();
	}

}
