package com.elvevik.plugins.changelog.service;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.changelog.entity.GitRelease;
import com.elvevik.plugins.changelog.entity.ReleaseStatus;
import com.elvevik.plugins.changelog.task.GenerateBetweenTagsTask;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The releases of the current tenant. A release saved as a new DRAFT has its generation task
 * scheduled at once (GenerateBetweenTagsTask on the scheduler's pool). It also works out the
 * releases' table columns: the tags cut short, and the type and status by name.
 */
@Service
public class GitReleaseService extends AbstractUUIDObjectServceImpl<GitRelease> implements DynamicColumnService {

	private static final int TAG_WIDTH = 20;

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

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		switch (column) {
		case "shortBaseTag":
			return Html.span(StringUtils.abbreviate(Objects.toString(obj.getValue("baseTag"), ""), TAG_WIDTH));
		case "shortTargetTag":
			return Html.span(StringUtils.abbreviate(Objects.toString(obj.getValue("targetTag"), ""), TAG_WIDTH));
		case "notestTypeText":
			return Html.i18n("changelog", "notesType." + obj.getValue("notesType"));
		case "statusTypeText":
			return Html.i18n("changelog", "status." + obj.getValue("status"));
		default:
			return null;
		}
	}
}
