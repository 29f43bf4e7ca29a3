/*
 * Stand-in for the platform that loads these plug-ins: the page of every wizard. GET shows the
 * current step (or the review); POST with action next/back/finish moves the run: "next" binds the
 * posted object of the step and saves it through the step, "finish" runs each step's finish and
 * sends the browser to the wizard's completion page. Posts are taken after the page extenders'
 * checks.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = { "wizards/{resourceKey}", "wizards/{resourceKey}/{uuid}" })
public class WizardPage extends AuthenticatedPage {

	String resourceKey;

	@Autowired
	private WizardService wizardService;

	@Override
	public String getUri() {
		return "wizards";
	}

	@Override
	protected boolean requiresSession() {
		try {
			return wizardService.getWizard(resourceKey).requiresUserSession();
		} catch (FileNotFoundException e) {
			return true;
		}
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		WizardState.setCurrent(wizardService.getWizard(resourceKey).getState(request));
	}

	@Override
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		var wizard = wizardService.getWizard(resourceKey);
		var state = WizardState.current();
		var self = "/app/ui/wizards/" + resourceKey;
		try {
			switch (String.valueOf(request.getParameter("action"))) {
			case "back" -> {
				if (state.isReview()) {
					state.setReview(false);
				} else if (state.getIndex() > 0) {
					state.setIndex(state.getIndex() - 1);
				}
			}
			case "finish" -> {
				for (var section : state.getSections()) {
					section.finish(state);
				}
				state.complete();
				wizard.finish(state);
				wizard.finishTransaction(state);
				state.setFinished(true);
				var complete = wizard.getCompletePage();
				throw new UriRedirect("/app/ui/" + (complete == null ? "" : complete.getUri()));
			}
			default -> {
				var section = state.getCurrentSection();
				var objectKey = request.getParameter(WizardForms.OBJECT_RESOURCE_KEY);
				if (objectKey != null) {
					section.validateAndSave(WizardForms.bind(objectKey, state.getObject(section), request), state);
				}
				do {
					if (state.getIndex() + 1 < state.getSections().size()) {
						state.setIndex(state.getIndex() + 1);
					} else {
						state.setReview(true);
					}
				} while (!state.isReview() && state.getCurrentSection().isHidden());
			}
			}
		} catch (IllegalStateException | IllegalArgumentException | ObjectException e) {
			Feedback.error(wizard.getBundle(), "wizard.error", e.getMessage());
		}
		throw new UriRedirect(self);
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		var state = WizardState.current();
		var content = document.getElementById("wizardContent");
		document.getElementById("wizardTitle").attr("jad:bundle", resourceKey).attr("jad:i18n", resourceKey + ".name");
		document.getElementById("wizardForm").attr("action", "/app/ui/wizards/" + resourceKey);
		if (state.isReview()) {
			document.getElementById("next").remove();
			for (var section : state.getSections()) {
				section.processReview(document, state);
			}
			return;
		}
		document.getElementById("finish").remove();
		var section = state.getCurrentSection();
		try (var in = section.getClass().getResourceAsStream(section.getHtmlResource())) {
			if (in != null) {
				for (var child : Jsoup.parse(in, "UTF-8", "").body().children()) {
					content.appendChild(child.clone());
				}
			}
		}
		section.render(document, state, this);
	}
}
