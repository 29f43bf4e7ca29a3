/*
 * Checks for updates through the callback service once a day, per node and system-only, after a
 * random delay that spreads installations' checks apart.
 */
package com.elvevik.plugins.proxy.jobs;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.plugins.proxy.callback.CallbackService;

import java.util.Random;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class DownloadVersionChecker implements ScheduledTask {

	static Logger log = LoggerFactory.getLogger(DownloadVersionChecker.class);
	
	@Autowired
	private CallbackService callbackService;
	
	@Override
	public void run() {
		
		// nextInt(59) yields 0 to 58, so the wait is 1 to 59 minutes, at most 59 * 60 * 1000 =
		// 3,540,000 ms, well within int range.
		int randomWait = new Random().nextInt(59) + 1;
		try {
			if(log.isInfoEnabled()) {
				log.info("Waiting {} minutes before checking for updates just so we can avoid the rush", randomWait);
			}
			Thread.sleep(randomWait * 60 * 1000);
		} catch (InterruptedException e) {
		}
		
		// Runs even if the sleep was interrupted, since that exception is swallowed.
		callbackService.check4Updates();
	}

	@Override
	public String cron() {
		// Six fields with seconds first: fires at 00:00:00 every day.
		return "0 0 0 */1 * *";
	}

	@Override
	public boolean isSystemOnly() {
		return true;
	}

	@Override
	public TaskScope getScope() {
		return TaskScope.NODE;
	}

}
