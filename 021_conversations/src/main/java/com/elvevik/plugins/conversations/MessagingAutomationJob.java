package com.elvevik.plugins.conversations;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(
	key = "messagingAutomationJob",
	bundle = "automatedMessage",
	onConflict = ConflictResolution.IGNORE
)
@ScheduledTaskConfig(value = "0 */1 * * * *")
public class MessagingAutomationJob implements ScheduledTask {

	private static final long serialVersionUID = -4247876856446540624L;

	@Autowired
	private AutomatedMessageService automatedService; 
	
	@Override
	public void execute() {
		
		// The jobs run sequentially on the scheduler thread. A runtime exception from processJob
		// ends this run, leaving the remaining jobs in the batch unprocessed this time.
		for (AutomatedMessageJob job : automatedService.getPendingJobs()) {
			automatedService.processJob(job);
		}
	}

}
