/*
 * Plugin entry point; on stop it shuts down the shared watchdog scheduler so the periodic monitor
 * checks stop running.
 */
package com.elvevik.plugins.watchdog;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class WatchdogPlugin extends AbstractSpringPlugin {

	public WatchdogPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	@Override
	public void stop() {
		var sched = getApplicationContext().getBean(WatchdogService.class).getScheduler();
		if(sched != null) {
			sched.shutdown();
		}
	}

}
