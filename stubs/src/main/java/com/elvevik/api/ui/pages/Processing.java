/*
 * Stand-in for the platform that loads these plug-ins: runs a job of ProcessingService and shows
 * its outcome.
 */
package com.elvevik.api.ui.pages;

import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.RequestPage;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "processing/{uuid}")
public class Processing extends AuthenticatedPage {

	String uuid;

	@Autowired
	private ProcessingService processingService;

	@Override
	public String getUri() {
		return "processing";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException {
		var job = processingService.takeJob(uuid);
		if (job == null) {
			throw new FileNotFoundException(uuid);
		}
		var content = document.getElementById("processing");
		content.appendChild(Html.h6(job.bundle(), job.title()));
		try {
			job.task().run();
			content.appendChild(Html.i18n(job.bundle(), job.success()).attr("id", "outcome").addClass("text-success"));
		} catch (Exception e) {
			content.appendChild(Html.i18n(job.bundle(), job.error(), e.getMessage()).attr("id", "outcome").addClass("text-danger"));
		}
		content.appendChild(Html.a(job.returnTo()).attr("id", "returnTo").text("Continue"));
	}
}
