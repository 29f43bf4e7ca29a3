/*
 * Runs a user import as a scheduled and tenant task on the cron schedule in its annotation, and
 * reports to the task's progress. execute passes the current time and a feedback callback to the
 * injected WindowsUserDatabase. The callback turns each event into a localized message from the
 * windowsUser bundle and advances a counter.
 */
package com.elvevik.plugins.windows.users;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserImportService;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;
import com.sshtools.gardensched.TaskContext;
import com.sshtools.gardensched.TaskProgress;

import java.time.Instant;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(affinity = Affinity.ANY, bundle = "windowsUser", key = "importUsersJob")
@ScheduledTaskConfig("0 0 */1 * * *")
@TenantTaskConfig(allowTenantRunNow = true, allowRunNow = true)
public class ImportUsersJob implements TenantTask, ScheduledTask {

	private static final long serialVersionUID = 2491889466446860428L;
	
	@Autowired
	private WindowsUserDatabase windowsDatabase; 

	public void execute() throws Exception {
		TaskProgress progress = TaskContext.get().progress();
		progress.message("windowsUser", "startingImport.text");
		windowsDatabase.importUsers(Instant.now(), new UserImportService.ImportFeedback() {

			// Counts updated and imported users; deletions send a message but are not counted.
			long count = 0;
			
			@Override
			public void userUpdated(User user) {
				progress.message("windowsUser", "updatedUser.text", user.getUsername());
				progress.progress(++count);
			}

			@Override
			public void userImported(User user) {
				progress.message("windowsUser", "importedUser.text", user.getUsername());
				progress.progress(++count);
			}

			public void userDeleted(User user) {
				progress.message("windowsUser", "deletedUser.text", user.getUsername());
			}

			// Passes bundle, key and arguments straight through as a localized progress message.
			public void progress(String bundle, String key, String... args) {
				progress.message(bundle, key, args);
			}

			// Sets the progress total and resets the counter, so later events count 1, 2, … toward
			// it.
			@Override
			public void importCount(long count) {
				progress.start(count);
				this.count = 0;
			}

			@Override
			public void progress(String m) {
				progress.message(m);
			}
		});
	}

}
