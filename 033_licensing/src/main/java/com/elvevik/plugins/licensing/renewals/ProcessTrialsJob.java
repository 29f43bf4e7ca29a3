/*
 * Emails users of evaluation deployments, once when the trial has three days left and once on the
 * day it expires, as a global task run at noon daily. Each pass queries the deployment store for
 * evaluation instances whose licenseExpires equals one target date. For each match it sends a
 * message with that product's vendor HTML template as an override. The override is cleared after
 * every send.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;

import java.util.Collection;

import org.apache.commons.lang3.time.DateUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ProcessTrialsJob implements ScheduledTask {

	static Logger log = LoggerFactory.getLogger(ProcessTrialsJob.class);
	
	/**
	 * Ids of the stored messages passed to sendMessage.
	 */
	public static final String MESSAGE_TRIAL_ENDING = "fabf963f-4477-4c4e-a322-9fc009035011";
	public static final String MESSAGE_TRIAL_ENDED = "aa16856e-ce9a-499d-9abd-6c65f809c350";
	
	@Autowired
	private TenantAwareObjectDatabase<DeployedInstance> instanceService;
	
	@AutowiredExtension
	private MessageService messageService; 
	
	@Override
	public TaskScope getScope() {
		return TaskScope.GLOBAL;
	}
	
	@Override
	public void run() {
		// Exact date equality means an instance is matched only on the day its expiry is exactly
		// three days after today, so a daily run reaches it on that day alone.
		Collection<DeployedInstance> ending = instanceService.searchObjects(DeployedInstance.class, 
				SearchField.eq("evaluation", true), 
				SearchField.eq("licenseExpires", DateUtils.addDays(Utils.today(), 3)));
		
		for(DeployedInstance i : ending) {		
			StaticResolver data = new StaticResolver();
			data.addToken("productName", i.getProduct().getName());
			// The ending notice carries the expiry date as a token; the ended notice below carries
			// only the product name.
			data.addToken("expires", Utils.formatDate(i.getLicenseExpires()));
			
			// The override lives on the shared message service, so it is reset in finally even
			// when sending throws and does not leak into later messages.
			messageService.setOverrideTemplate(i.getProduct().getProductVendor().getHtmlTemplate());
			
			try {
				messageService.sendMessage(MESSAGE_TRIAL_ENDING, data, new RecipientHolder(i.getName(), i.getEmail()), new EmailAttachment[] { });
			} finally {
				messageService.clearOverrideTemplate();
			}
		
		}
	
		Collection<DeployedInstance> expired = instanceService.searchObjects(DeployedInstance.class,
				SearchField.eq("evaluation", true), 
				SearchField.eq("licenseExpires", DateUtils.addDays(Utils.today(), 0)));
		for(DeployedInstance i : expired) {		

			StaticResolver data = new StaticResolver();
			data.addToken("productName", i.getProduct().getName());
			
			messageService.setOverrideTemplate(i.getProduct().getProductVendor().getHtmlTemplate());
			
			try {
				messageService.sendMessage(MESSAGE_TRIAL_ENDED, data, new RecipientHolder(i.getName(), i.getEmail()), new EmailAttachment[] { });
			} finally {
				messageService.clearOverrideTemplate();
			}

		}
	}

	@Override
	public String cron() {
		// Fires at 12:00:00 every day.
		return "0 0 12 * * *";
	}
}
