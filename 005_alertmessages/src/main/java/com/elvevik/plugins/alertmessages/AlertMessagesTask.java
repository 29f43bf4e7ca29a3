/*
 * Scheduled extension that runs AlertMessagesService.checkAlerts for the system only. Per its task
 * configuration it may run on any node, and a run that conflicts with another is ignored.
 */
package com.elvevik.plugins.alertmessages;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(key = "alertMessagesTask", bundle = AlertMessagesConfiguration.RESOURCE_KEY, affinity = Affinity.ANY, onConflict = ConflictResolution.IGNORE)
@ScheduledTaskConfig(value = "0 * 9-17 ? * MON,TUE,WED,THU,FRI", systemOnly = true )
public class AlertMessagesTask  implements ScheduledTask {

	private static final long serialVersionUID = -2690322500167395161L;
	
	@Autowired
	private AlertMessagesService alertMessagesService; 
	
	@Override
	public void execute() throws Exception {
		alertMessagesService.checkAlerts();
	}

}
