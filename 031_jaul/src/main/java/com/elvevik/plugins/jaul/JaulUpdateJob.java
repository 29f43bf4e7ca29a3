/*
 * Scheduled job that runs a download-and-install update through JaulService.doUpdate. While it
 * runs it turns the update service's download events into progress for the current task.
 */
package com.elvevik.plugins.jaul;

import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.SerializableJob;
import com.sshtools.gardensched.TaskConfig;
import com.sshtools.gardensched.TaskContext;
import com.sshtools.jaul.UpdateService;

import org.springframework.beans.factory.annotation.Autowired;

@TaskConfig(
		onConflict = ConflictResolution.IGNORE, 
		id = "update", 
		affinity = Affinity.ALL,
		dontPersist = true,
		key = "jaulUpdateJob", 
		bundle = JaulService.RESOURCE_KEY)
public class JaulUpdateJob implements SerializableJob, UpdateService.DownloadListener {

	private static final long serialVersionUID = -7444062885322367262L;
	
	@Autowired
	private JaulService jaulService;
	
	public JaulUpdateJob() {
	}

	@Override
	public void execute() throws Exception {
		// Forward download progress to this task while the update runs
		jaulService.getUpdateService().addDownloadListener(this);
		// The listener is removed in finally, so a failed update does not leave this job
		// registered.
		try {
			jaulService.doUpdate();
		} finally {
			jaulService.getUpdateService().removeDownloadListener(this);
		}
	}

	@Override
	public void downloadEvent(UpdateService.DownloadEvent event) {
		var tctx = TaskContext.get();
		// Events that arrive with no task context are dropped.
		if(tctx != null) { 
			var progress = tctx.progress();
			switch(event.getType()) {
			case START:
				progress.start(event.getValue());
				break;
			case PROGRESS:
				progress.progress(event.getValue());
				break;
			// END reports its value as plain progress; there is no separate finish call.
			case END:
				progress.progress(event.getValue());
			}
			// Only a non-null, non-empty message replaces the progress message.
			if(event.getMessage() != null && !event.getMessage().equals(""))
				progress.message(event.getMessage());
		}
	}
	
}
