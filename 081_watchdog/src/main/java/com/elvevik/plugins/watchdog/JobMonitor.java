/*
 * Checks the status of every scheduler task on each query and, if any is in ERROR, returns a
 * warning alert with the failure count. The alert carries an action that sends the user to the
 * scheduler task search page. Nothing is cached between queries.
 */
package com.elvevik.plugins.watchdog;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.scheduler.SchedulerTask;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.sshtools.gardensched.ClusterID;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobMonitor implements Monitor {

	@Autowired
	private SchedulerService schedulerService;

	@Override
	public Optional<Alert> query() {
		// An AtomicInteger is used because the forEach lambda cannot assign to a local counter.
		var errors = new AtomicInteger();
		schedulerService.allObjects(new SearchField[0]).forEach(task -> {
			var status = schedulerService.getStatus(ClusterID.parse(task.getId()));
			if(status.equals(SchedulerTask.SchedulerTaskStatus.ERROR)) {
				errors.incrementAndGet();
			}
		});
		if(errors.get() > 0) {
			return Optional.of(new Alert.Builder().
					   type(AlertType.WARNING).
					   resourceKey("alert.jobsFailed").
					   icon("fa-list-check").
					   contentArguments(String.valueOf(errors.get())).
					   dismission(Alert.Dismission.UNTIL_STATE_CHANGE).
					   bundle("watchdog").
					   action("action.jobsFailed.manage", "fa-play", () -> {
						   // The action navigates by throwing UriRedirect instead of returning a
						   // value.
						   throw new UriRedirect("/app/ui/search/schedulerTask"); } , "btn-success").
					   build());
		}
	
		return Optional.empty();
	
	}

}
