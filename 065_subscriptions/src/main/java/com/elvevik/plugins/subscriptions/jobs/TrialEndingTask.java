/*
 * Sends trial-ending emails once a day. It makes three passes: trials expiring three days from
 * today, trials expiring one day from today, and trials the service reports as already expired.
 * Each pass fetches matching subscriptions from ActiveSubscriptionService and sends one templated
 * email per subscription. The whole sweep runs inside a single tenantService.asSystem callback.
 * Scheduling comes from the cron, scope and flag overrides at the end.
 */
package com.elvevik.plugins.subscriptions.jobs;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.subscriptions.ActiveSubscription;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionService;
import com.elvevik.utils.Utils;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class TrialEndingTask implements ScheduledTask {

	private static Logger log = LoggerFactory.getLogger(TrialEndingTask.class);
	
	@Autowired
	private ActiveSubscriptionService subscriptionService; 

	@Autowired
	private TenantService tenantService; 

	@Override
	public void run() {
		
		// Everything below runs inside this callback, so every lookup and email send happens under
		// the asSystem context rather than the caller's.
		tenantService.asSystem(() -> {
			
			// The target date is today plus three days. For example, a run on the 10th asks for
			// trials whose expiry falls on the 13th.
			Date expiry = DateUtils.addDays(Utils.today(), 3);
			
			if(log.isInfoEnabled()) {
				log.info("Looking for tenants expiring on {}", 
						Utils.formatDateTime(expiry));
			}
			
			Iterable<ActiveSubscription> subscriptions = subscriptionService.getExpiringTrials(expiry);
			
			for(ActiveSubscription subs : subscriptions) {
				
				if(log.isInfoEnabled()) {
					log.info("Sending 3 day notification to {}", subs.getTenant().getName());
				}
				
				/**
				 * Send email saying there is 3 days left of the trial
				 */
				subscriptionService.sendSubscriptionEmail("fabf963f-4477-4c4e-a322-9fc009035011", subs);
			}
			
			// The same variable is reused for the second pass, one day ahead. A run on the 10th
			// now looks for trials expiring on the 11th.
			expiry = DateUtils.addDays(Utils.today(), 1);
			
			if(log.isInfoEnabled()) {
				log.info("Looking for tenants expiring on {}", 
						Utils.formatDateTime(expiry));
			}
			
			subscriptions = subscriptionService.getExpiringTrials(expiry);
			
			for(ActiveSubscription subs : subscriptions) {
				
				if(log.isInfoEnabled()) {
					log.info("Sending 1 day notification to {}", subs.getTenant().getName());
				}
				
				/**
				 * Send email saying there is 1 day left of the trial
				 */
				subscriptionService.sendSubscriptionEmail("fabf963f-4477-4c4e-a322-9fc009035011", subs);
			}
			
			if(log.isInfoEnabled()) {
				log.info("Looking for tenants expired on {}", 
						Utils.yesterday());
			}

			/**
			 * Send email to tell them their subscription is expired
			 */
			Iterable<ActiveSubscription> expired = subscriptionService.getExpiredTrials();
			
			for(ActiveSubscription subs : expired) {
				
				if(log.isInfoEnabled()) {
					log.info("Sending expired notification to {}", subs.getTenant().getName());
				}
				
				subscriptionService.sendSubscriptionEmail("aa16856e-ce9a-499d-9abd-6c65f809c350", subs);
			}
			
		});
	}

	@Override
	public boolean isLogging() {
		return true;
	}

	@Override
	public String cron() {
		// Midday
		return "0 0 12 * * *";
	}

	@Override
	public boolean isSystemOnly() {
		return true;
	}

	@Override
	public TaskScope getScope() {
		return TaskScope.GLOBAL;
	}

}
