/*
 * Applies the key rotation policy to newly created authorized keys and keeps the reminder schedule
 * in step with the policy. On tenant initialization it schedules KeyRotationReminderTask at the
 * policy's daily reminder time, using the policy's uuid as the task id. At application startup it
 * registers two listeners. One cancels and reschedules the task whenever the policy is updated.
 * The other rejects short RSA keys and stamps an expiry date on new keys when enforcement is on.
 */
package com.elvevik.plugins.sshteam.common;

import com.elvevik.api.app.ApplicationService;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.plugins.keys.AuthorizedKey;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.SshRsaPublicKey;

import java.io.IOException;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KeyRotationServiceImpl extends AuthenticatedService implements KeyRotationService, StartupAware, TenantAware {

	@Autowired
	private SchedulerService schedulerService; 
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private ApplicationService applicationService;
	
	@Autowired
	private SingletonObjectDatabase<KeyRotationPolicy> keyPolicyConfig;
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		scheduleNotifications(keyPolicyConfig.getObject(KeyRotationPolicy.class));
	}
	
	/**
	 * Schedules nothing while notifications are off. Using the policy uuid as the task id lets the
	 * update listener cancel the same task later.
	 */
	private void scheduleNotifications(KeyRotationPolicy policy) {
		if(policy.getSentNotifications()) {
			schedulerService.schedule(applicationService.getBean(KeyRotationReminderTask.class), 
					createCronExpression(policy.getReminderAt()), policy.getUuid());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onApplicationStartup() {
		eventService.updated(KeyRotationPolicy.class, event -> {
			ObjectUpdateEvent<KeyRotationPolicy> evt = (ObjectUpdateEvent<KeyRotationPolicy>) event;
			KeyRotationPolicy policy = evt.getObject();
			
			// Cancelling before rescheduling means a changed time, or notifications being turned
			// off, leaves no stale schedule behind.
			schedulerService.cancelTask(policy.getUuid(), false);
			scheduleNotifications(policy);
		});
		// The listener may change the new key's expiry, or throw ObjectException to signal a
		// policy violation.
		eventService.creating(AuthorizedKey.class, event -> {
			
			ObjectEvent<AuthorizedKey> evt = (ObjectEvent<AuthorizedKey>) event;
			try {
				AuthorizedKey key = evt.getObject();
				
				KeyRotationPolicy policy = ApplicationService.getConfig(KeyRotationPolicy.class);
				
				// The key is parsed even when enforcement is off, so unparsable key text always
				// becomes an ObjectException through the IOException handler.
				SshPublicKey pk = SshKeyUtils.getPublicKey(key.getPublicKey());
				if(policy.getEnforcePolicy()) {
					
					// Only RSA keys are size-checked; for example, with a minimum of 2048, a
					// 1024-bit RSA key is refused.
					if(pk instanceof SshRsaPublicKey && pk.getBitLength() < policy.getMinimumRSA()) {
						throw new ObjectException("The bit length of the imported key is below the acceptable value supported by the key rotation policy");
					}
					
					// Expiry is today plus validForDays; with the default of 90, a key created
					// today expires at today plus 90.
					key.setExpires(DateUtils.addDays(Utils.today(), policy.getValidForDays()));
				}
				
			} catch (IOException e) {
				throw new ObjectException(e.getMessage(), e);
			}
		});
	}

	/**
	 * Turns "HH:MM" into a six-field cron expression of seconds, minutes, hours, then wildcards;
	 * for example "09:30" becomes "0 30 9 * * *". The input must contain a colon, which the
	 * policy's pattern ensures.
	 */
	private String createCronExpression(String reminderAt) {
		String[] time = reminderAt.split(":");
		String hour = stripLeadingZero(time[0]);
		String min = stripLeadingZero(time[1]);
		return String.format("0 %s %s * * *", min, hour);
	}

	/**
	 * Drops a leading zero when there are at least two characters: "07" becomes "7", "00" becomes
	 * "0", and "12" is unchanged.
	 */
	private String stripLeadingZero(String val) {
		
		char[] digits = val.toCharArray();
		if(digits.length > 1 && digits[0] == '0') {
			return new String(new char[] { digits[1] });
		}
		return val;
	}


}
