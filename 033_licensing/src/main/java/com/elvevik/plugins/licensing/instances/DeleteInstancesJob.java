/*
 * Scheduled task that runs daily at 12:00, as set by the six-field cron expression with seconds
 * first, and passes all work to the instance service's cleanInstances.
 */
package com.elvevik.plugins.licensing.instances;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(key = "deleteInstancesJob", bundle = "instanceService", onConflict = ConflictResolution.IGNORE)
@ScheduledTaskConfig("0 0 12 * * *")
public class DeleteInstancesJob implements ScheduledTask {

	private static final long serialVersionUID = -7103608224959589974L;

	@Autowired
	private DeployedInstanceService instanceService;

	@Override
	public void execute() throws Exception {
		// Any IOException from the clean-up propagates out of execute to the scheduler.
		instanceService.cleanInstances();
	}

}
