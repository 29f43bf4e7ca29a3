/*
 * Creates, after construction, the single-threaded scheduler that all watchdog monitors share.
 * With only one thread, the periodic checks and the memory reset task run one at a time.
 */
package com.elvevik.plugins.watchdog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
public class WatchdogServiceImpl implements WatchdogService {
	
	private ScheduledExecutorService sched;

	@PostConstruct
	private void setup() {
		sched = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public ScheduledExecutorService getScheduler() {
		return sched;
	}

}
