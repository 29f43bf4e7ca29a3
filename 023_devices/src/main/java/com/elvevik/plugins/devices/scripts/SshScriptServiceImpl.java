/*
 * Keeps each script's scheduler entry in step with its stored state, using the script uuid as the
 * task id. Saving or deleting cancels the existing entry. A save then reschedules it only if the
 * script is enabled and has a schedule. Tenant start-up re-registers enabled scheduled scripts.
 * Each run calls scriptStarted, which chains the next trigger, so a cron script keeps rescheduling
 * itself one run at a time.
 */
package com.elvevik.plugins.devices.scripts;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.utils.Utils;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;

@Service
public class SshScriptServiceImpl extends AbstractUUIDObjectServceImpl<SshScript> implements SshScriptService, TenantAware {

	@Autowired
	private SchedulerService scheduler;
	
	@Override
	protected Class<SshScript> getResourceClass() {
		return SshScript.class;
	}

	@Override
	protected void beforeSave(SshScript resource) {
		super.beforeSave(resource);
		
		// Cancelling first means an edited schedule or a disabled script never leaves a stale task
		// under the same uuid.
		cancelNextTrigger(resource);
		
		
		if(StringUtils.isNotBlank(resource.getSchedule()) && resource.getEnabled()) {
			scheduleNextTrigger(resource);
		} else {
			resource.setNextTriggerTimestamp(null);
		}
	}

	@Override
	protected void beforeDelete(SshScript resource) {
		cancelNextTrigger(resource);
		resource.setNextTriggerTimestamp(null);
	}

	private void cancelNextTrigger(SshScript resource) {
		scheduler.cancelTask(resource.getUuid(), false);
	}

	private void scheduleNextTrigger(SshScript resource) {
		
		if(StringUtils.isNotBlank(resource.getSchedule())) {
			
			// For example, "0 0 2 * * *" evaluated at 14:30 gives 02:00 the next day in the
			// server's default time zone, and that time is stored as the next trigger.
			var cron = CronExpression.parse(resource.getSchedule());
			var now = ZonedDateTime.now(ZoneId.systemDefault());

			resource.setNextTriggerTimestamp(Date.from(cron.next(now).toInstant()));
			scheduleScript(resource);
		} else {
			resource.setNextTriggerTimestamp(null);
		}
	}

	private void scheduleScript(SshScript resource) {
		// The task is wired for injection before scheduling. Keying it by uuid lets
		// cancelNextTrigger find it later.
		scheduler.schedule((TenantTask) App.wire(new SshScriptExecutorTask(resource)), 
				resource.getNextTriggerTimestamp(), 
				resource.getUuid());
	}

	@Override
	public void scriptStarted(SshScript resource) {
		
		// The actual start time becomes the last trigger before the next is computed.
		resource.setLastTriggerTimestamp(Utils.now());
		
		scheduleNextTrigger(resource);
		
		saveOrUpdate(resource);
	}
	
	@Override
	public void initializeTenant(Tenant newTenant, boolean firstTime) {
		for(var script : allObjects()) {
			if(StringUtils.isNotBlank(script.getSchedule()) && script.getEnabled()) {
				/**
				 * Either we have stored the next trigger timestamp in 'before save' 
				 * or there has been none, and we should calculate it now,
				 */
				if(Objects.nonNull(script.getNextTriggerTimestamp())) {
					scheduleScript(script);
				} else {
					scheduleNextTrigger(script);
				}
			}
		}
	}

	@Override
	public void executeScript(SshScript script) {
		// This runs the task at once, outside the cron schedule, and then records the trigger time
		// under the system context so the save does not depend on the caller's permissions.
		scheduler.runNow((TenantTask) App.wire(new SshScriptExecutorTask(script)));

		tenantService.asSystem(() -> {
			script.setLastTriggerTimestamp(Utils.now());
			saveOrUpdate(script);
		});
	}

}
