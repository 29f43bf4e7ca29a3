/*
 * Scheduled job that runs the update service's timed check. JaulService.scheduleCheck queues it
 * under the system tenant's UUID, and its task config ignores a conflicting job with the same id.
 */
package com.elvevik.plugins.jaul;

import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.SerializableJob;
import com.sshtools.gardensched.TaskConfig;

import org.springframework.beans.factory.annotation.Autowired;

@TaskConfig(
		onConflict = ConflictResolution.IGNORE, 
		id = "updateCheck", 
		affinity = Affinity.ALL,
		key = "jaulUpdateCheckJob", 
		bundle = JaulService.RESOURCE_KEY)
public class JaulUpdateCheckJob implements SerializableJob {

	private static final long serialVersionUID = -7444062885322367262L;
	
	@Autowired
	private JaulService jaulService;
	
	public JaulUpdateCheckJob() {
	}

	@Override
	public void execute() throws Exception {
		// Relies on JaulService having created the update service at startup.
		jaulService.getUpdateService().timedCheck();
	}

}
