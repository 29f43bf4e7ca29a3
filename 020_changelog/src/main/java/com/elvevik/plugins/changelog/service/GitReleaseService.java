package com.elvevik.plugins.changelog.service;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.plugins.changelog.entity.GitRelease;
import com.elvevik.plugins.changelog.entity.ReleaseStatus;
import com.elvevik.plugins.changelog.task.GenerateBetweenTagsTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The releases of the current tenant. A release saved as a new DRAFT has its generation task
 * scheduled at once (GenerateBetweenTagsTask on the scheduler's pool).
 */
@Service
public class GitReleaseService extends AbstractUUIDObjectServceImpl<GitRelease> {

	@Autowired
	private SchedulerService schedulerService;

	@Override
	protected Class<GitRelease> getResourceClass() {
		return GitRelease.class;
	}

	/**
	 * The release of that UUID, or null where there is none.
	 */
	@Override
	public GitRelease getObjectByUUID(String uuid) {
		return countTable(SearchField.eq("uuid", uuid)) == 0 ? null : super.getObjectByUUID(uuid);
	}

	@Override
	public String saveOrUpdate(GitRelease release) {
		var created = release.getUuid() == null || getObjectByUUID(release.getUuid()) == null;
		var uuid = super.saveOrUpdate(release);
		if (created && release.getStatus() == ReleaseStatus.DRAFT) {
			var task = new GenerateBetweenTagsTask();
			task.setGitRelease(release);
			schedulerService.runNow(task);
		}
		return uuid;
	}
}
